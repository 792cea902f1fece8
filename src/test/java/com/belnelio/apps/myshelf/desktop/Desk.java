package com.belnelio.apps.myshelf.desktop;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.JSONObject;

import com.belnelio.apps.myshelf.desktop.Services._P;
import com.belnelio.apps.myshelf.desktop.Services._S;

/**
 * Starts the desktop as its user does, and plays the user at its dialogs.
 */
class Desk {

	static File db;
	static JFrame frame;

	/**
	 * Starts the program on a new database, points the services at it and approves phone1.
	 */
	static void start() throws Exception {
		// The temp file itself is not used: only its unique name is, and the added ".db" gives a
		// path that does not exist yet, so each start gets an empty database.
		db = new File(File.createTempFile("shelf", "").getPath() + ".db");
		frame = main("first", "-s", db.getPath());
		// Every service URL is built from this base, so it must be set from the frame's own port
		// before any call.
		Services.base = "http://localhost:" + port(frame) + "/";
		// Answering yes here lets later calls that identify as phone1 be accepted without a
		// dialog.
		answer(_S.getthetags.get("phone1", _P.did), true);
	}

	/**
	 * Puts the entry as phone1 does, and gives its ENTRY_ID.
	 */
	static String put(String entry) throws Exception {
		JSONObject jo = new JSONObject(entry);
		_S.putentry.post(jo, _S.putentry.get("phone1", _P.did));
		return DB.getFromCols(DB.ENTRIES.ALL, DB.ENTRIES.ENTRY_DATE, jo.getString("ENTRY_DATE"), DB.ENTRIES.DEVICE_ID, jo.getString("DEVICE_ID"), DB.ENTRIES.ENTRY_ID);
	}

	/**
	 * Puts "-x" and the name before the given arguments, then gives the showing frame titled with
	 * that name, or null if main showed none.
	 */
	static JFrame main(String name, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "-x";
		all[1] = name;
		System.arraycopy(args, 0, all, 2, args.length);
		MyShelfDesktop.main(all);
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().equals("MyShelf Desktop - " + name))
				return (JFrame) w;
		return null;
	}

	static String port(JFrame f) {
		// The label's text must hold "Port: "; otherwise split leaves one part and indexing it
		// throws.
		return ((JLabel) find(f, JLabel.class, "Device ID: ")).getText().split("Port: ")[1];
	}

	/**
	 * The first component of that kind whose text, if it has one, begins so.
	 */
	static Component find(Container c, Class<?> kind, String text) {
		for (Component x : c.getComponents()) {
			// A component with no text counts as "", so searching for "" matches the first
			// component of that kind.
			String t = x instanceof JLabel ? ((JLabel) x).getText() : x instanceof AbstractButton ? ((AbstractButton) x).getText() : "";
			if (kind.isInstance(x) && t.startsWith(text))
				return x;
			// The search is depth first: a match inside a child container wins over later
			// siblings.
			if (x instanceof Container && (x = find((Container) x, kind, text)) != null)
				return x;
		}
		return null;
	}

	/**
	 * Calls the service as a phone, and answers the dialog it opens as the user.
	 */
	static String answer(final URL u, boolean yes) throws Exception {
		// The call runs on its own thread so that this thread stays free to find and click the
		// dialog while the call waits.
		FutureTask<String> f = new FutureTask<String>(() -> Services.service(u));
		new Thread(f).start();
		// The button text comes from the look and feel, so it matches the labels the dialog really
		// shows.
		String text = UIManager.getString(yes ? "OptionPane.yesButtonText" : "OptionPane.noButtonText");
		// Polls up to 100 times, 100 ms apart, so about 10 seconds in all.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				// only once active: a JOptionPane clears its answer when it is first shown
				if (w.isActive() && w instanceof JDialog) {
					AbstractButton b = (AbstractButton) find(w, AbstractButton.class, text);
					// The click is done on the event dispatch thread, as Swing components expect.
					SwingUtilities.invokeLater(b::doClick);
					// A reply slower than 10 seconds throws TimeoutException and fails the test.
					return f.get(10, TimeUnit.SECONDS);
				}
		}
		fail("no dialog asked the user");
		return null;
	}
}
