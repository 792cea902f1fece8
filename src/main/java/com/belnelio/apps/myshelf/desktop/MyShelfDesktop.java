/*
 * Starts the desktop app. It sets Mac menu-bar properties and the system look and feel, reads
 * command-line flag/value pairs into the static fields, then calls `Launcher.startIt()`.
 */
package com.belnelio.apps.myshelf.desktop;

import javax.swing.UIManager;

public class MyShelfDesktop {

	static public boolean debugging = false; 
	
	static String name = null;
	static String entry = null;
	static String dbfile = null;
	
	
	static public void main(String[] args){
		try {
			/*
			 * Make the Mac OS X application look nicer
			 */			
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "MyShelf Desktop");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Arguments are read as flag/value pairs. Parsing stops at the first pair with a missing
		// or empty member. Flags ignore case, and unknown flags are skipped together with their
		// values.
		if(args != null){
        	int ia = 0;
        	for (;;) {
				if(args.length >= ia + 2&& args[ia] != null && args[ia+1] != null && args[ia].length() > 0 && args[ia+1].length() > 0)
				{
					if(args[ia].equalsIgnoreCase("-x")){
						String val = args[ia+1].trim();
						if(val.length() > 0){
							// The -x value is lowercased, and each character outside a-z, 0-9, "_"
							// and "-" becomes "_". For example, "My Shelf!" gives "my_shelf_",
							// while a result of "myshelf" leaves `name` null.
							char[] tmp = val.toLowerCase().toCharArray();
							char[] tmpnew = new char[tmp.length];
							String allowed = "abcdefghijklmnopqrstuvwxyz0123456789_-";
							for (int i = 0; i < tmp.length; i++)
							{
								if(allowed.indexOf(tmp[i]) < 0)
									tmpnew[i] = '_';
								else
									tmpnew[i] = tmp[i];	
							}
							name = new String(tmpnew);
							if(name.equals("myshelf")){
								name = null;
							}
						}
					}else if(args[ia].equalsIgnoreCase("-o")){
						String val = args[ia+1].trim();
						if(val.length() > 0){
							entry = val;
						}
					}else if(args[ia].equalsIgnoreCase("-s")){
						String val = args[ia+1].trim();
						if(val.length() > 0){
							dbfile = val;
						}
					}else if(args[ia].equalsIgnoreCase("-d")){
						String val = args[ia+1].trim();
						if(val.length() > 0){
							// "on", "true" or "yes" enables debugging. Any other non-empty value
							// disables it.
							debugging = val.equalsIgnoreCase("on") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes");
						}
					}
					ia += 2;
				}else
					break;
			}
		}
		Launcher.startIt();
	}
}
