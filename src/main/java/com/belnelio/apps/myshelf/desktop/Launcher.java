/*
 * Opens or creates a SQLite database, runs the bundled schema, and loads or creates a settings
 * file holding a device ID. It then shows a fixed-size window listing the entries that are not
 * deleted. startIt must run first: it sets the static conn and props, and hands the Launcher it
 * creates to JettyMaster. devok and updateAll serve that instance for approving devices and
 * refreshing the list.
 */
package com.belnelio.apps.myshelf.desktop;

import com.belnelio.apps.myshelf.all.Debug;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Starts and joins it all: opens the database and its settings, starts the
 * sync server and shows the main window with the list of entries.
 */
public class Launcher {

	static public Connection conn = null;
	static Properties props = null;

	static public class FONTS {
		static public Font sans = new Font(Font.SANS_SERIF, Font.BOLD, 14);
	}

	/**
	 * Puts a question to the user.
	 */
	static public class Feedbacker {
		boolean ask(JFrame f, String q) {
			return JOptionPane.showConfirmDialog(f, q, "MyShelf Desktop", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}
	}

	JFrame frame = null;
	/**
	 * Filled in step by load: row i of the list shows the subject of the entry whose ID is
	 * ids.get(i).
	 */
	DefaultListModel<String> subs = new DefaultListModel<String>();
	JList<String> list = new JList<String>(subs);
	Vector<String> ids = new Vector<String>();

	/**
	 * A setting, kept in a properties file beside the database.
	 */
	static String get(_C key) {
		// Returns null when the setting is absent; throws NullPointerException if called before
		// startIt loads props.
		return props.getProperty(key.name());
	}

	static public void startIt() {
		try {
			String name = MyShelfDesktop.name == null ? "myshelf" : MyShelfDesktop.name;
			// An explicit dbfile wins; otherwise a name of work gives user.home +
			// /.myshelf/work.db.
			File db = new File(MyShelfDesktop.dbfile != null ? MyShelfDesktop.dbfile : System.getProperty("user.home") + "/.myshelf/" + name + ".db");
			db.getAbsoluteFile().getParentFile().mkdirs();
			conn = DB.conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
			// Runs each semicolon-separated piece of schema.sql in turn, on every start.
			for (String sql : StringFileUtils.read(Launcher.class.getResourceAsStream("/schema.sql")).split(";"))
				DB.upddelRaw(sql);
			File set = new File(db.getPath() + ".properties");
			props = new Properties();
			if (set.exists())
				try (InputStream is = new FileInputStream(set)) {
					props.load(is);
				}
			// The ID is created and saved only once, so it stays the same across runs.
			if (get(_C.DEVICE_ID) == null) {
				props.setProperty(_C.DEVICE_ID.name(), UUID.randomUUID().toString());
				try (OutputStream os = new FileOutputStream(set)) {
					props.store(os, "MyShelf Desktop");
				}
			}
			Launcher lau = new Launcher();
			JettyMaster jetty = new JettyMaster(lau);
			lau.frame = new JFrame(MyShelfDesktop.name == null ? "MyShelf Desktop" : "MyShelf Desktop - " + name);
			lau.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// With no layout manager, the bounds below alone place the list and label.
			lau.frame.setLayout(null);
			JScrollPane sp = new JScrollPane(lau.list);
			sp.setBounds(10, 10, 540, 300);
			JLabel lab = new JLabel("Device ID: " + get(_C.DEVICE_ID) + "   Port: " + jetty.getViewablePort());
			lab.setBounds(10, 320, 540, 20);
			UIUtils.add((JComponent) lau.frame.getContentPane(), sp, lab);
			lau.frame.getContentPane().setPreferredSize(new Dimension(560, 350));
			lau.frame.pack();
			lau.frame.setResizable(false);
			lau.load();
			// Runs after load so ids is filled; indexOf gives -1 when the entry is absent.
			lau.list.setSelectedIndex(lau.ids.indexOf(MyShelfDesktop.entry));
			lau.frame.setVisible(true);
		} catch (Exception e) {
			// Any failure in startup is only printed, and the window may never appear.
			e.printStackTrace();
		}
	}

	/**
	 * Lists the subjects of the entries that are not deleted.
	 */
	void load() {
		subs.clear();
		ids.clear();
		try {
			// An entry counts as deleted when DELETE_DATE holds a non-empty value.
			DB.DBData d = DB.getRaw("SELECT * FROM ENTRIES WHERE DELETE_DATE IS NULL OR DELETE_DATE = '' ORDER BY ENTRY_ID");
			while (d.rs.next()) {
				ids.add(DB.ENTRIES.ENTRY_ID._S(d.rs));
				subs.addElement(DB.ENTRIES.SUBJECT._S(d.rs));
			}
			d.close();
		} catch (Exception e) {
			Debug.e(e);
		}
	}

	/**
	 * Asks the user whether the device may sync; if so, it is known from now on.
	 */
	boolean devok(String did, Feedbacker fb) throws Exception {
		if (!fb.ask(frame, "May the device " + did + " sync with this desktop?"))
			return false;
		DB.insertTable(DB.create(did, ""), DB.DEVICEINFO.ALL);
		return true;
	}

	void updateAll() throws Exception {
		// Blocks until the Swing thread has reloaded the list; invokeAndWait throws if called from
		// that thread itself.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				load();
				UIUtils.toast("The list was refreshed", frame);
			}
		});
	}
}
