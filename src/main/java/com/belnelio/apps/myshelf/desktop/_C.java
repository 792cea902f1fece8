/*
 * Declares fifteen constants; their order follows the declarations.
 */
package com.belnelio.apps.myshelf.desktop;

public enum _C {
	DEVICE_ID,
	UNDECO,
	TIPS,
	LOCALE,
	DATE,
	X,
	Y,
	W,
	H,
	BIGIMAGES,
	USBCHECK,
	LASTUSB,
	UPDATECHECK,
	LASTUPDVER,
	STARTIDS,
;
}
