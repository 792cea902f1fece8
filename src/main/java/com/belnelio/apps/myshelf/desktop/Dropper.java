/*
 * Declares an empty desktop class with no fields or methods.
 */
package com.belnelio.apps.myshelf.desktop;

public class Dropper {
	
}
