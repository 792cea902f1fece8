/*
 * Prints stack traces and values to the console only when the desktop debugging flag is set.
 */
package com.belnelio.apps.myshelf.all;

import com.belnelio.apps.myshelf.desktop.MyShelfDesktop;

public class Debug {

	static final boolean DEBUG = MyShelfDesktop.debugging;
	
	public static final void e(Exception e){
		if(DEBUG){
			e.printStackTrace();
		}
	}
	public static final void p(Object o){
		if(DEBUG){
			System.out.println(o);
		}
	}
	public static final void p(Object ... o){
		if(DEBUG){
			for (Object object : o) {
				// Even the last value gets a trailing separator.
				System.out.print(object + " : ");
			}
			System.out.println();
		}
	}

}
