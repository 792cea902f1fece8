package com.belnelio.apps.myshelf.desktop;

/**
 * General use utilities (Not UI)
 * 
 */
public class Utils {

	/**
	 * Replace unwanted characters
	 * 
	 * @param s
	 *          String to sanitise
	 * @return String sanitised
	 */
	static final String sanit(String s) {
		// Null and empty input are returned unchanged.
		if (s == null || s.length() == 0)
			return s;
		char[] tmp = s.toCharArray();
		char[] tmpnew = new char[tmp.length];
		String allowed = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < tmp.length; i++) {
			if (allowed.indexOf(tmp[i]) < 0) {
				tmpnew[i] = ' ';
			}
			else
				tmpnew[i] = tmp[i];
		}
		// Only edge spaces are trimmed; inner replacements stay, so "a.b c!" becomes "a b c".
		return new String(tmpnew).trim();
	}

}
