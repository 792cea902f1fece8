/*
 * Calls the running desktop's HTTP services as phone1, which Desk.start approves once for the
 * class, and checks what they return and store. It also calls DB helpers directly. Tags, entries,
 * blobs, sync heads, port fallback and empty-value handling are each checked. Every test writes to
 * the one shared database, and Desk.put finds an ENTRY_ID by its ENTRY_DATE and DEVICE_ID. For
 * that reason each test uses its own dates or devices (50, 60, 61, 90, 91, tabA, tabB), and
 * repeating a pair means updating that entry.
 */
package com.belnelio.apps.myshelf.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belnelio.apps.myshelf.desktop.Services._P;
import com.belnelio.apps.myshelf.desktop.Services._S;

public class ServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		Desk.start();
	}

	static JSONObject get(String id) throws Exception {
		// The array values pair with the parameters in order, giving the entry id as _P.id and
		// phone1 as _P.did.
		return new JSONObject(Services.service(_S.getentry.get(new String[] { id, "phone1" }, _P.id, _P.did)));
	}

	static JSONObject tag(JSONArray tags, String name) throws Exception {
		// This is a linear search by TAG_NAME that gives null when no tag has that name.
		for (int i = 0; i < tags.length(); i++)
			if (tags.getJSONObject(i).getString("TAG_NAME").equals(name))
				return tags.getJSONObject(i);
		return null;
	}

	@Test
	public void helloAndDeviceId() throws Exception {
		assertEquals("MYSHELFHELLO", Services.service(_S.hello.get()).trim());
		assertEquals("MYSHELF:UNKNOWN_SERVICE", Services.service(new URL(Services.base + "nothing")).trim());
		assertEquals(Launcher.get(_C.DEVICE_ID), Services.service(_S.getdeviceid.get()).trim());
	}

	@Test
	public void knowndevice() throws Exception {
		assertEquals("OK", _S.knowndevice.service("phone1", _P.did).trim());
		assertEquals("NOK", _S.knowndevice.service("stranger", _P.did).trim());
	}

	@Test
	public void tagsAreMerged() throws Exception {
		URL put = _S.putthetags.get("phone1", _P.did);
		// The first post makes books carry the metatag fiction and leaves fiction with none; the
		// entry put next is tagged fiction.
		_S.putthetags.post(new JSONArray("[{TAG_NAME:books,ENTRY_DATE:1000,DEVICE_ID:phone1,CHANGE_COUNTER:1,METATAGS:[fiction]},"
				+ "{TAG_NAME:fiction,ENTRY_DATE:1001,DEVICE_ID:phone1,CHANGE_COUNTER:1}]"), put);
		String eid = Desk.put("{ENTRY_DATE:50,CHANGE_DATE:50,SUBJECT:Dune,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,blobs:[],tags:[{TAG_NAME:fiction}]}");
		JSONArray tags = new JSONArray(_S.getthetags.service("phone1", _P.did));
		assertEquals("fiction", tag(tags, "books").getJSONArray("METATAGS").getString(0));
		assertNull(tag(tags, "fiction").optJSONArray("METATAGS"));
		assertEquals("fiction", get(eid).getJSONArray("tags").getJSONObject(0).getString("TAG_NAME"));

		// This reposts the same tags. books has no METATAGS, so its metatags are cleared, and the
		// stored description is absent or empty even though "old" is sent. fiction has a higher
		// CHANGE_COUNTER and a DELETE_DATE, so it is deleted and the entry loses it.
		_S.putthetags.post(new JSONArray("[{TAG_NAME:books,ENTRY_DATE:1000,DEVICE_ID:phone1,CHANGE_COUNTER:1,TAG_DESCRIPTION:old},"
				+ "{TAG_NAME:fiction,ENTRY_DATE:1001,DEVICE_ID:phone1,CHANGE_COUNTER:2,DELETE_DATE:1700000300}]"), put);
		tags = new JSONArray(_S.getthetags.service("phone1", _P.did));
		assertEquals("", tag(tags, "books").optString("TAG_DESCRIPTION"));
		assertNull(tag(tags, "books").optJSONArray("METATAGS"));
		assertEquals("1700000300", tag(tags, "fiction").getString("DELETE_DATE"));
		assertEquals(0, get(eid).getJSONArray("tags").length());

		_S.putthetags.post(new JSONArray("[{TAG_NAME:poetry,ENTRY_DATE:1002,DEVICE_ID:phone1,CHANGE_COUNTER:1}]"), put);
		assertNotNull(tag(new JSONArray(_S.getthetags.service("phone1", _P.did)), "poetry"));
	}

	@Test
	public void entriesArePutAndGot() throws Exception {
		// The bytes include 0 and 255, so the image must survive a Base64 round trip unchanged.
		byte[] image = { 0, 1, 2, (byte) 255 };
		String eid = Desk.put("{ENTRY_DATE:60,CHANGE_DATE:60,SUBJECT:Dune,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:["
				+ "{DATATYPE_ID:200,DATA_BLOB:'A novel',ORDER_ID:1},{DATATYPE_ID:100,DATA_BLOB:'" + Base64.encodeBase64String(image) + "',ORDER_ID:2}]}");
		JSONObject jo = get(eid);
		assertEquals("Dune", jo.getString("SUBJECT"));
		JSONArray blobs = jo.getJSONArray("blobs");
		assertEquals("A novel", blobs.getJSONObject(0).getString("DATA_BLOB"));
		assertArrayEquals(image, Base64.decodeBase64(blobs.getJSONObject(1).getString("DATA_BLOB")));

		// The same ENTRY_DATE and device with a later CHANGE_DATE updates the entry in place. eid
		// stays valid, and its two blobs are replaced by the one sent.
		Desk.put("{ENTRY_DATE:60,CHANGE_DATE:70,SUBJECT:'Dune (1965)',DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:["
				+ "{DATATYPE_ID:200,DATA_BLOB:'A novel by Herbert',ORDER_ID:1}]}");
		jo = get(eid);
		assertEquals("Dune (1965)", jo.getString("SUBJECT"));
		assertEquals(1, jo.getJSONArray("blobs").length());
		assertEquals("A novel by Herbert", jo.getJSONArray("blobs").getJSONObject(0).getString("DATA_BLOB"));

		// Blobs sent without ORDER_ID still come back in the order sent, with the second numbered
		// 2.
		Desk.put("{ENTRY_DATE:60,CHANGE_DATE:75,SUBJECT:'Dune (1965)',DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:["
				+ "{DATATYPE_ID:200,DATA_BLOB:'A novel'},{DATATYPE_ID:200,DATA_BLOB:'by Herbert'}]}");
		blobs = get(eid).getJSONArray("blobs");
		assertEquals("A novel", blobs.getJSONObject(0).getString("DATA_BLOB"));
		assertEquals("2", blobs.getJSONObject(1).getString("ORDER_ID"));

		// An ARCHIVE_DATE of 80 comes back as DELETE_DATE 80, with the subject emptied and every
		// blob removed.
		Desk.put("{ENTRY_DATE:60,CHANGE_DATE:80,SUBJECT:'Dune (1965)',ARCHIVE_DATE:80,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[]}");
		jo = get(eid);
		assertEquals("80", jo.getString("DELETE_DATE"));
		assertEquals("", jo.getString("SUBJECT"));
		assertEquals(0, jo.getJSONArray("blobs").length());

		// 20000 non-ASCII characters must come back whole.
		String text = "\u3042".repeat(20000);
		eid = Desk.put("{ENTRY_DATE:61,CHANGE_DATE:61,SUBJECT:long,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[{DATATYPE_ID:200,DATA_BLOB:'" + text + "',ORDER_ID:1}]}");
		assertEquals(text, get(eid).getJSONArray("blobs").getJSONObject(0).getString("DATA_BLOB"));

		// A non-numeric id, and a call with no id at all, both get the same error text.
		assertEquals("ERROR by My Shelf Desktop", Services.service(_S.getentry.get(new String[] { "x", "phone1" }, _P.id, _P.did)).trim());
		assertEquals("ERROR by My Shelf Desktop", _S.getentry.service("phone1", _P.did).trim());
	}

	@Test
	public void blobsAddedByAnUpdateKeepTheirOwnBig() throws Exception {
		String eid = Desk.put("{ENTRY_DATE:90,CHANGE_DATE:90,SUBJECT:note,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[{DATATYPE_ID:200,DATA_BLOB:a,ORDER_ID:1}]}");
		Desk.put("{ENTRY_DATE:91,CHANGE_DATE:91,SUBJECT:photo,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[{DATATYPE_ID:100,DATA_BLOB:'AAE=',DATA_BLOB_BIG:AQID,ORDER_ID:1}]}");
		// This updates the first entry (ENTRY_DATE 90) with three blobs. The new text blob must
		// have no DATA_BLOB_BIG, and the new image must keep its own BAU= rather than the AQID
		// stored with the other entry.
		Desk.put("{ENTRY_DATE:90,CHANGE_DATE:95,SUBJECT:note,DEVICE_ID:phone1,CHANGE_DEVICE_ID:phone1,tags:[],blobs:[{DATATYPE_ID:200,DATA_BLOB:a,ORDER_ID:1},"
				+ "{DATATYPE_ID:200,DATA_BLOB:b,ORDER_ID:2},{DATATYPE_ID:100,DATA_BLOB:'AAE=',DATA_BLOB_BIG:'BAU=',ORDER_ID:3}]}");
		JSONArray blobs = get(eid).getJSONArray("blobs");
		assertEquals("b", blobs.getJSONObject(1).getString("DATA_BLOB"));
		assertTrue(blobs.getJSONObject(1).isNull("DATA_BLOB_BIG"));
		assertEquals("BAU=", blobs.getJSONObject(2).getString("DATA_BLOB_BIG"));
	}

	@Test
	public void syncListAndEntries() throws Exception {
		String a1 = Desk.put("{ENTRY_DATE:1,CHANGE_DATE:100,SUBJECT:a1,DEVICE_ID:tabA,CHANGE_DEVICE_ID:tabA,tags:[],blobs:[]}");
		String a2 = Desk.put("{ENTRY_DATE:2,CHANGE_DATE:300,SUBJECT:a2,DEVICE_ID:tabA,CHANGE_DEVICE_ID:tabA,tags:[],blobs:[]}");
		String b1 = Desk.put("{ENTRY_DATE:3,CHANGE_DATE:200,SUBJECT:b1,DEVICE_ID:tabB,CHANGE_DEVICE_ID:tabB,tags:[],blobs:[]}");
		// The sync list gives a head per change device; tabA must report its newest CHANGE_DATE,
		// 300 rather than 100.
		JSONArray heads = new JSONArray(_S.getsynclist.service("phone1", _P.did));
		Map<String, String> dates = new HashMap<String, String>();
		for (int i = 0; i < heads.length(); i++)
			dates.put(heads.getJSONObject(i).getString("CHANGE_DEVICE_ID"), heads.getJSONObject(i).getString("CHANGE_DATE"));
		assertEquals("300", dates.get("tabA"));
		assertEquals("200", dates.get("tabB"));

		// Asking for tabA changes after 200 returns newline-separated ids. a2 (300) comes first
		// and a1 (100) is left out, and b1 is included because tabB is not in the request.
		List<String> ids = Arrays.asList(_S.getentries.post(new JSONArray("[{CHANGE_DEVICE_ID:tabA,CHANGE_DATE:200}]"), _S.getentries.get("phone1", _P.did)).split("\n"));
		assertEquals(a2, ids.get(0));
		assertTrue(ids.contains(b1));
		assertFalse(ids.contains(a1));
	}

	@Test
	public void portFallsBackWhenTaken() throws Exception {
		// The frame holds 3151, so a new server must listen on 3153 and answer hello there; it is
		// stopped again afterwards.
		assertEquals("3151", Desk.port(Desk.frame));
		JettyMaster jm = new JettyMaster(null);
		assertEquals("3153", jm.getViewablePort());
		assertEquals("MYSHELFHELLO", Services.service(_S.hello.get("http://localhost:3153/")).trim());
		jm.server.stop();
	}

	@Test
	public void helpersTurnEmptyIntoNullAndReturnKeys() throws Exception {
		JSONObject jo = new JSONObject("{DATATYPE_ID:200,DATA_BLOB:'',ORDER_ID:1}");
		// Both helpers return the new row key as text, so the two inserts get k and k+1.
		// insertTableNull stores the empty DATA_BLOB as null, while insertTable keeps it as "".
		int k = Integer.parseInt(DB.insertTableNull(jo, DB.BLOBS.ALL));
		assertEquals(k + 1, Integer.parseInt(DB.insertTable(jo, DB.BLOBS.ALL)));
		assertNull(DB.getFromID(DB.BLOBS.ALL, k, DB.BLOBS.DATA_BLOB));
		assertEquals("", DB.getFromID(DB.BLOBS.ALL, k + 1, DB.BLOBS.DATA_BLOB));
	}
}
