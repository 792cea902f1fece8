/*
 * Starts the desktop once for the whole class on a new temporary database, with phone1 approved,
 * and drives it as a phone and as its user through Desk. It then checks the schema and device id
 * at startup, a second launch on the same database file, the dialog that approves or refuses
 * unknown devices, and the refresh service. All tests share the one frame and database, so entries
 * put by one test stay visible to the next, and refreshReloadsTheList counts the list before
 * adding to it.
 */
package com.belnelio.apps.myshelf.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belnelio.apps.myshelf.desktop.Services._P;
import com.belnelio.apps.myshelf.desktop.Services._S;

public class LauncherTest {

	@BeforeClass
	public static void start() throws Exception {
		Desk.start();
	}

	/**
	 * %s fills ENTRY_DATE and %<s reuses that same argument for CHANGE_DATE, so format(ENTRY, 100,
	 * "Dune") gives ENTRY_DATE:100,CHANGE_DATE:100,SUBJECT:Dune; the unquoted keys and values are
	 * accepted by the JSONObject parser.
	 */
	static final String ENTRY = "{ENTRY_DATE:%s,CHANGE_DATE:%<s,SUBJECT:%s,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[]}";

	@SuppressWarnings("unchecked")
	static ListModel<String> list(JFrame f) {
		// Every text starts with "", so find returns the first JList in the frame.
		return ((JList<String>) Desk.find(f, JList.class, "")).getModel();
	}

	@Test
	public void startsAndKeepsItsDeviceId() throws Exception {
		Set<String> tables = new HashSet<String>();
		// The "%" pattern matches every table name in the database metadata.
		ResultSet rs = Launcher.conn.getMetaData().getTables(null, null, "%", null);
		while (rs.next())
			tables.add(rs.getString("TABLE_NAME"));
		assertTrue(tables.containsAll(Arrays.asList(DB.getTables())));

		String id = Services.service(_S.getdeviceid.get()).trim();
		assertNotNull(Desk.find(Desk.frame, JLabel.class, "Device ID: " + id));
		Desk.put(String.format(ENTRY, 100, "Dune"));
		String eid = Desk.put(String.format(ENTRY, 101, "Solaris"));

		// A second instance opens the same database file with -o set to Solaris's ENTRY_ID; it
		// must show the same device id on another port and select that entry.
		JFrame again = Desk.main("again", "-s", Desk.db.getPath(), "-o", eid);
		assertNotNull(Desk.find(again, JLabel.class, "Device ID: " + id));
		assertNotEquals(Desk.port(Desk.frame), Desk.port(again));
		assertEquals("Solaris", ((JList<?>) Desk.find(again, JList.class, "")).getSelectedValue());
	}

	@Test
	public void asksTheUserAboutUnknownDevices() throws Exception {
		assertEquals("MYSHELFERROR:YOU_DID_NOT_PROVIDE_A_DEVICE_ID", Services.service(_S.getthetags.get()));
		// The refused device gets the not-enabled error and stays unknown (NOK), while the
		// approved one gets a JSON array and becomes known (OK).
		assertEquals("MYSHELFERROR:YOUR_DEVICE_ID_IS_NOT_ENABLED", Desk.answer(_S.getthetags.get("phoneX", _P.did), false));
		assertEquals("NOK", _S.knowndevice.service("phoneX", _P.did).trim());
		assertTrue(Desk.answer(_S.getthetags.get("phoneY", _P.did), true).startsWith("["));
		assertEquals("OK", _S.knowndevice.service("phoneY", _P.did).trim());

		String own = Services.service(_S.getdeviceid.get()).trim();
		assertTrue(Desk.answer(_S.getthetags.get(own, _P.did), true).startsWith("["));
		// The desktop's own id is answered with a tag array while the dialog is approved, but the
		// next call is turned away with this message.
		assertEquals("This ID is not permitted for any sync action!", _S.getthetags.service(own, _P.did));
	}

	@Test
	public void refreshReloadsTheList() throws Exception {
		ListModel<String> m = list(Desk.frame);
		int n = m.getSize();
		Desk.put(String.format(ENTRY, 200, "Neuromancer"));
		// Putting an entry does not change the shown list; only the refresh service reloads it,
		// appending the new subject at index n.
		assertEquals(n, m.getSize());
		_S.refresh.service("phone1", _P.did);
		assertEquals(n + 1, m.getSize());
		assertEquals("Neuromancer", m.getElementAt(n));
		assertNotNull(Desk.find(Desk.frame, JLabel.class, "The list was refreshed"));
	}
}
