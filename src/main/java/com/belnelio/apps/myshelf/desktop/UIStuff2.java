/*
 * Declares a three-method contract whose implementers each receive either a string or an int.
 */
package com.belnelio.apps.myshelf.desktop;

public interface UIStuff2
{
	void tit100(String tit);
	
	void noti100(int notii);
	
	void checkandro(String code);
}
