/*
 * Syncs entries and tags between JSON from another device and the local database through the DB
 * helper. Entries are matched across devices by the pair of entry date and device id. makePatch
 * updates a matching entry's blobs, tag links and fields, or hands a new entry to store, while e2j
 * builds the same JSON shape for one local entry so it can be sent out. makeTagPatch merges a
 * remote tag list into the local tags, both sorted by device id and entry date, and getTheTags
 * produces such a list with each tag's sub-tag names gathered into an array. getList and deviceok
 * answer the sync header and the device lookup.
 */
package com.belnelio.apps.myshelf.testing;

import com.belnelio.apps.myshelf.all.Debug;
import com.belnelio.apps.myshelf.desktop.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.fh.FHJSONObject;

public class DummyClient2 {
	/**
	 * JSON key of an entry's array of tag objects, each read here only for its TAG_NAME; e2j
	 * writes the same key.
	 */
	static final String _TAGS = "tags";
	/**
	 * JSON key of an entry's array of blob objects, which e2j fills in ORDER_ID order.
	 */
	static final String _BLOBS = "blobs";

	/**
	 * Inserts a new entry, links it to the tags that already exist locally, then inserts its blobs
	 * and links them. Tags whose name has no local row are skipped, not created.
	 */
	static void store(JSONObject j) throws Exception {
		int eid = 0;
		// The insert returns the new key as a string; if it returns null, eid stays 0.
		String ret = DB.insertTable(j, DB.ENTRIES.ALL);
		DB.closeLast();
		if (ret != null) {
			eid = Integer.parseInt(ret);
		}
		JSONArray ja = j.getJSONArray(_TAGS);
		for (int x = 0; x < ja.length(); x++) {
			JSONObject tags = ja.getJSONObject(x);
			int tagid = 0;
			// Looks up the local tag by name; a null result means no such tag, so no link is made.
			FHJSONObject oldtags = DB.getJOfromID(DB.TAGS.values(), tags.getString(DB.TAGS.TAG_NAME.name()), DB.TAGS.TAG_NAME);
			if (oldtags != null) {
				tagid = oldtags.getInt(DB.TAGS.TAG_ID);
				DB.insertTable(DB.create(eid, tagid), DB.ENTRYTAGGING.values());
			}
		}
		DB.closeLast();
		ja = j.getJSONArray(_BLOBS);
		for (int x = 0; x < ja.length(); x++) {
			JSONObject jo = ja.getJSONObject(x);
			int ordid = -1;
			try {// for the java client which might
				 // not have that value defined
				ordid = jo.getInt(DB.BLOBS.ORDER_ID.name());
			} catch (Exception e) {
			}
			if (ordid < 0) {// however that would mess everything up. So in that
							// case
							// let's start with 1 and go on
				ordid = x + 1;
			}
			int type = Integer.parseInt(jo.getString(DB.BLOBS.DATATYPE_ID.name()));
			Object[] vals;
			// Type 200 carries its data as a plain string; every other type is Base64 text decoded
			// to bytes, with an optional second, big blob.
			if (type == 200) {
				vals = DB.create(200, jo.optString(DB.BLOBS.DATA_BLOB.name()), ordid, null);
			} else {
				// isNull is true for a JSON null or a missing key, and in both cases no big blob
				// is stored.
				if (jo.isNull(DB.BLOBS.DATA_BLOB_BIG.name())) {
					vals = DB.create(type, Base64.decodeBase64(jo.getString(DB.BLOBS.DATA_BLOB.name())), ordid, null);
				} else {
					vals = DB.create(type, Base64.decodeBase64(jo.getString(DB.BLOBS.DATA_BLOB.name())), ordid,
							Base64.decodeBase64(jo.getString(DB.BLOBS.DATA_BLOB_BIG.name())));
				}
			}
			// The blob's new key returned here is used straight away to link the blob to the
			// entry.
			ret = DB.insertTable(vals, DB.BLOBS.ALL);
			DB.insertTable(DB.create(eid, ret), DB.ENTRYBLOBS.ALL);
		}
		DB.close(DB.BLOBS.values(), DB.ENTRYBLOBS.ALL);
	}

	/**
	 * Merges remote tags into the local TAGS table by walking two lists sorted by the key device
	 * id + "_" + entry date: the remote array ja and the local rows. A remote tag with no local
	 * match is inserted. A match that is not deleted locally and has a higher remote
	 * CHANGE_COUNTER is overwritten, and if the remote tag carries a delete date, its meta-tag and
	 * entry links are removed. ja has to be sorted like the local query for the rows to pair up.
	 */
	public static void makeTagPatch(JSONArray ja, Connection conn) throws Exception {
		DB.DBData dbtags = DB.getAll(DB.TAGS.ALL, DB.TAGS.DEVICE_ID, DB.TAGS.ENTRY_DATE);
		ResultSet rs = dbtags.rs;
		int size = ja.length();
		// going says whether rs is on a valid local row; nextrem false means the same remote tag
		// is tried again.
		boolean going = rs.next();
		boolean nextrem = true;
		boolean nextloc = true;
		ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
		// The loop can run past size only while a remote tag is being retried, and the step at the
		// top of the body undoes that increment.
		for (int i = 0; i < size || !nextrem; i++) {
			// Undoes the loop's i++ so the same remote tag is compared with the local row just
			// reached.
			if (!nextrem)
				i--;
			boolean add = false;
			JSONObject jo = ja.getJSONObject(i);
			boolean yesmeta = jo.optJSONArray(DB.METATAGS.table()) != null;
			// The key is compared as a string. For example, remote "devA_120" against local
			// "devA_150" gives comp < 0, so the remote tag is missing locally and is inserted
			// without moving rs.
			String remid = DB.TAGS.DEVICE_ID._S(jo) + "_" + DB.TAGS.ENTRY_DATE._i(jo);
			if (going) {
				String locid = DB.TAGS.DEVICE_ID._S(rs) + "_" + DB.TAGS.ENTRY_DATE._i(rs);
				int comp = remid.compareTo(locid);
				if (comp < 0) {
					add = true;
					nextloc = false;
					nextrem = true;
				} else {
					if (comp > 0) {
						// Skips local rows with no remote counterpart until the local key reaches
						// or passes the remote one or rs runs out; the remote tag is then compared
						// again on the next pass.
						while (comp > 0 && going) {
							going = rs.next();
							if (going) {
								locid = DB.TAGS.DEVICE_ID._S(rs) + "_" + DB.TAGS.ENTRY_DATE._i(rs);
								comp = remid.compareTo(locid);
							}
						}
						nextloc = false;
						nextrem = false;
					} else {
						nextloc = true;
						nextrem = true;
						// Local rows with a delete date are left untouched, even when the remote
						// counter is higher.
						if ((DB.TAGS.DELETE_DATE._S(rs) == null || DB.TAGS.DELETE_DATE._S(rs).length() == 0)) {
							if (DB.TAGS.CHANGE_COUNTER._i(jo) > DB.TAGS.CHANGE_COUNTER._i(rs)) {
								String deldate = jo.optString(DB.TAGS.DELETE_DATE.name());
								// Finds the TAG_ID of the matching local row by its entry date and
								// device id.
								int id = Integer.parseInt(DB.getFromCols(DB.TAGS.ALL, DB.TAGS.ENTRY_DATE, DB.TAGS.ENTRY_DATE._S(jo), DB.TAGS.DEVICE_ID, DB.TAGS.DEVICE_ID._S(jo), DB.TAGS.TAG_ID));
								// A remote delete removes the tag's links as a meta tag, as a
								// sub-tag and on entries; the row itself is then updated from jo
								// rather than removed.
								if (deldate != null && deldate.length() > 0) {
									DB.delete(DB.METATAGS.ALL, DB.METATAGS.META_TAG_ID, id);
									DB.delete(DB.METATAGS.ALL, DB.METATAGS.TAG_ID, id);
									DB.delete(DB.ENTRYTAGGING.ALL, DB.ENTRYTAGGING.TAG_ID, id);
								} else {
									if (yesmeta) {
										arr.add(jo);
									}
								}
								DB.updateAllStringsNull(DB.TAGS.ALL, jo, id + "");
							}
						}
					}
					if (nextloc) {// ok let's see if we're at the end of rs
						if (going)
							going = rs.next();
					}
				}
			} else {
				// No local rows are left, so each remaining remote tag is new.
				add = true;
				nextrem = true;
			}
			if (add) {
				if (yesmeta) {
					arr.add(jo);
				}
				DB.insertTableNull(jo, DB.TAGS.ALL);
			}
		}
		// Meta-tag links are built only after all inserts, so a sub-tag that comes later in ja
		// already has a row. The tag's existing links are dropped first, then rebuilt from the
		// remote list by name.
		for (JSONObject jox : arr) {
			int id = Integer.parseInt(DB.getFromCol(DB.TAGS.ALL, DB.TAGS.TAG_NAME, DB.TAGS.TAG_NAME._S(jox), DB.TAGS.TAG_ID));
			DB.delete(DB.METATAGS.ALL, DB.METATAGS.META_TAG_ID, id);
			JSONArray metas = jox.optJSONArray(DB.METATAGS.table());
			size = metas.length();
			for (int i = 0; i < size; i++) {
				String subtag = metas.getString(i);
				try {
					int idx = Integer.parseInt(DB.getFromCol(DB.TAGS.ALL, DB.TAGS.TAG_NAME, subtag, DB.TAGS.TAG_ID));
					DB.insertTable(DB.create(id, idx), DB.METATAGS.ALL);
				} catch (Exception e) {
					// A sub-tag name with no local row, or any failing insert, stops the remaining
					// sub-tags of this tag; those already linked stay.
					break;
				}
			}
		}
		dbtags.close();

	}

	/**
	 * Applies one remote entry, found locally by its ENTRY_DATE and DEVICE_ID; if there is none,
	 * the entry goes to store. If the local row was last changed by this device (mydevid) at a
	 * CHANGE_DATE no older than the remote one, nothing changes. Otherwise blobs are updated in
	 * place by position, tag links are rebuilt and the entry's fields are overwritten; ENTRY_DATE
	 * and DEVICE_ID stay, since they identify the entry.
	 */
	@SuppressWarnings({ "resource", "unused" })
	public static void makePatch(JSONObject jo, Connection conn, String mydevid) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM ENTRIES WHERE " + DB.ENTRIES.ENTRY_DATE + " = ? AND " + DB.ENTRIES.DEVICE_ID + " = ?");
		PreparedStatement psupd = conn.prepareStatement("UPDATE ENTRIES SET " + DB.ENTRIES.ARCHIVE_DATE + " =?, " + DB.ENTRIES.BLOBORDER + " =?, " + DB.ENTRIES.CHANGE_DATE + " =?, "
				+ DB.ENTRIES.CHANGE_DEVICE_ID + " =?, " + DB.ENTRIES.DELETE_DATE + " =?, " + DB.ENTRIES.SUBJECT + " =? " + " WHERE " + DB.ENTRIES.ENTRY_ID + " = ?");
		// Parameter order: 1 type, 2 data, 3 order id, 4 big data, 5 blob id.
		PreparedStatement psupdblob = conn.prepareStatement("UPDATE BLOBS SET " + DB.BLOBS.DATATYPE_ID + " =?, " + DB.BLOBS.DATA_BLOB + " =?, " + DB.BLOBS.ORDER_ID + " =?, "
				+ DB.BLOBS.DATA_BLOB_BIG + " =? " + " WHERE " + DB.BLOBS.BLOB_ID + " = ?");
		PreparedStatement psdelblob = conn.prepareStatement("DELETE FROM BLOBS " + " WHERE " + DB.BLOBS.BLOB_ID + " = ?");
		PreparedStatement psdelblobp2 = conn.prepareStatement("DELETE FROM ENTRYBLOBS " + " WHERE " + DB.BLOBS.BLOB_ID + " = ?");
		// The blobs have to be deleted before their ENTRYBLOBS links, because this subquery reads
		// the links to find them; in the other order the blobs would stay behind.
		PreparedStatement psdelblobALL = conn.prepareStatement("DELETE FROM BLOBS " + " WHERE " + DB.BLOBS.BLOB_ID + " IN (SELECT BLOB_ID FROM ENTRYBLOBS WHERE ENTRY_ID = ?)");
		PreparedStatement psdelblobALLp2 = conn.prepareStatement("DELETE FROM ENTRYBLOBS " + " WHERE " + DB.BLOBS.BLOB_ID + " IN (SELECT BLOB_ID FROM ENTRYBLOBS WHERE ENTRY_ID = ?)");
		ps.setString(1, jo.getString(DB.ENTRIES.ENTRY_DATE.name()));
		ps.setString(2, jo.getString(DB.ENTRIES.DEVICE_ID.name()));
		ResultSet rsentry = ps.executeQuery();
		int id = 0;
		if (rsentry.next()) {
			// Example: a local row changed by this device at 500 against a remote CHANGE_DATE of
			// 480 keeps the local copy and returns; 520 would apply the remote copy.
			if (DB.ENTRIES.CHANGE_DEVICE_ID._S(rsentry).equalsIgnoreCase(mydevid) && DB.ENTRIES.CHANGE_DATE._i(rsentry) >= Integer.parseInt(jo.getString(DB.ENTRIES.CHANGE_DATE.name()))) {
				rsentry.close();
				return;
			}
			Debug.p("UPD");
			id = rsentry.getInt(DB.ENTRIES.ENTRY_ID.name());
			rsentry.close();
			JSONArray ja = jo.getJSONArray(_BLOBS);
			// An empty remote blob list removes all of the entry's blobs and their links.
			if (ja == null || ja.length() == 0) {
				psdelblobALL.setInt(1, id);
				psdelblobALL.executeUpdate();
				psdelblobALLp2.setInt(1, id);
				psdelblobALLp2.executeUpdate();
			} else {
				for (int x = 0; x < ja.length(); x++) {// as in store: the java client might not send the order id
					if (ja.getJSONObject(x).optInt(DB.BLOBS.ORDER_ID.name(), -1) < 0)
						ja.getJSONObject(x).put(DB.BLOBS.ORDER_ID.name(), x + 1);
				}
				// Local blobs are walked in order_id order and paired with remote blobs by
				// position blobctr. Example: 3 local and 2 remote blobs update the first two and
				// delete the third; 1 local and 3 remote update the first and insert the other two
				// below.
				ResultSet rblobs = conn.createStatement().executeQuery("SELECT * FROM BLOBS WHERE BLOB_ID IN (SELECT BLOB_ID FROM ENTRYBLOBS WHERE ENTRY_ID = " + id + ") order by order_id");
				int blobctr = 0;
				while (rblobs.next()) {
					// Local blobs beyond the remote count are removed together with their link.
					if (blobctr == ja.length()) {
						psdelblob.setInt(1, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
						psdelblob.executeUpdate();
						psdelblobp2.setInt(1, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
						psdelblobp2.executeUpdate();
					} else {
						JSONObject jo2 = ja.getJSONObject(blobctr);
						int type = Integer.parseInt(jo2.getString(DB.BLOBS.DATATYPE_ID.name()));
						if (rblobs.getInt(DB.BLOBS.DATATYPE_ID.name()) == Integer.parseInt(jo2.getString(DB.BLOBS.DATATYPE_ID.name()))) {
							// Same type and order: the row is rewritten only when DATA_BLOB
							// differs.
							if (rblobs.getInt(DB.BLOBS.ORDER_ID.name()) == Integer.parseInt(jo2.getString(DB.BLOBS.ORDER_ID.name()))) {
								// Type 200 data is compared as text, other types as decoded bytes.
								if (type == 200) {
									String xA = jo2.getString(DB.BLOBS.DATA_BLOB.name());
									String xB = rblobs.getString(DB.BLOBS.DATA_BLOB.name());
									if (!xA.equals(xB)) {
										psupdblob.setString(2, xA);
										psupdblob.setInt(1, type);
										psupdblob.setString(3, jo2.getString(DB.BLOBS.ORDER_ID.name()));
										psupdblob.setString(4, null);
										psupdblob.setInt(5, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
										psupdblob.executeUpdate();
									}
								} else {
									byte[] xA = Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB.name()));
									byte[] xB = rblobs.getBytes(DB.BLOBS.DATA_BLOB.name());
									if (!Arrays.equals(xA, xB)) {
										psupdblob.setBytes(2, xA);
										psupdblob.setInt(1, type);
										psupdblob.setString(3, jo2.getString(DB.BLOBS.ORDER_ID.name()));
										if (!jo2.isNull(DB.BLOBS.DATA_BLOB_BIG.name())) {
											psupdblob.setBytes(4, Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB_BIG.name())));
										} else {
											psupdblob.setString(4, null);
										}
										psupdblob.setInt(5, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
										psupdblob.executeUpdate();
									}
								}
							} else {
								// The order differs, so the row is overwritten with the remote
								// blob without comparing data.
								if (type == 200) {
									psupdblob.setString(2, jo2.getString(DB.BLOBS.DATA_BLOB.name()));
									psupdblob.setString(4, null);
								} else {
									psupdblob.setBytes(2, Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB.name())));
									if (!jo2.isNull(DB.BLOBS.DATA_BLOB_BIG.name())) {
										psupdblob.setBytes(4, Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB_BIG.name())));
									} else {
										psupdblob.setString(4, null);
									}
								}
								psupdblob.setInt(1, type);
								psupdblob.setString(3, jo2.getString(DB.BLOBS.ORDER_ID.name()));
								psupdblob.setInt(5, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
								psupdblob.executeUpdate();
							}
						} else {
							// The type differs, so the row is overwritten the same way, keeping
							// the local BLOB_ID.
							if (type == 200) {
								psupdblob.setString(2, jo2.getString(DB.BLOBS.DATA_BLOB.name()));
								psupdblob.setString(4, null);
							} else {
								psupdblob.setBytes(2, Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB.name())));
								if (!jo2.isNull(DB.BLOBS.DATA_BLOB_BIG.name())) {
									psupdblob.setBytes(4, Base64.decodeBase64(jo2.getString(DB.BLOBS.DATA_BLOB_BIG.name())));
								} else {
									psupdblob.setString(4, null);
								}
							}
							psupdblob.setInt(1, type);
							psupdblob.setString(3, jo2.getString(DB.BLOBS.ORDER_ID.name()));
							psupdblob.setInt(5, rblobs.getInt(DB.BLOBS.BLOB_ID.name()));
							psupdblob.executeUpdate();
						}
						blobctr++;
					}
				}
				// Remote blobs beyond the local count are inserted and linked as in store.
				while (blobctr < ja.length()) {
					JSONObject jox = ja.getJSONObject(blobctr);
					int type = Integer.parseInt(jox.getString(DB.BLOBS.DATATYPE_ID.name()));
					Object[] vals;
					if (type == 200) {
						vals = DB.create(200, jox.getString(DB.BLOBS.DATA_BLOB.name()), jox.getInt(DB.BLOBS.ORDER_ID.name()), null);
					} else {
						vals = DB.create(type, Base64.decodeBase64(jox.getString(DB.BLOBS.DATA_BLOB.name())), jox.getInt(DB.BLOBS.ORDER_ID.name()), jox.isNull(DB.BLOBS.DATA_BLOB_BIG.name()) ? null : Base64.decodeBase64(jox.getString(DB.BLOBS.DATA_BLOB_BIG.name())));
					}
					String ret = DB.insertTable(vals, DB.BLOBS.ALL);
					DB.insertTable(DB.create(id, ret), DB.ENTRYBLOBS.ALL);
					blobctr++;
				}
				DB.close(DB.BLOBS.values(), DB.ENTRYBLOBS.ALL);
			}
			// Tag links are rebuilt from scratch: all old links go, then each remote tag name with
			// a local row is linked, and unknown names are dropped.
			conn.createStatement().executeUpdate("DELETE FROM  ENTRYTAGGING where ENTRY_ID = " + id);
			ja = jo.getJSONArray(_TAGS);
			for (int x = 0; x < ja.length(); x++) {
				JSONObject tags = ja.getJSONObject(x);
				int tagid = 0;
				FHJSONObject oldtags = DB.getJOfromID(DB.TAGS.values(), tags.getString(DB.TAGS.TAG_NAME.name()), DB.TAGS.TAG_NAME);
				if (oldtags != null) {
					tagid = oldtags.getInt(DB.TAGS.TAG_ID);
					DB.insertTable(DB.create(id, tagid), DB.ENTRYTAGGING.values());
				}
			}
			DB.closeLast();
			// optString gives an empty string for a missing key, so absent optional fields are
			// written as empty strings, not null.
			psupd.setString(1, jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()));
			psupd.setString(2, jo.optString(DB.ENTRIES.BLOBORDER.name()));
			psupd.setString(3, jo.getString(DB.ENTRIES.CHANGE_DATE.name()));
			psupd.setString(4, jo.getString(DB.ENTRIES.CHANGE_DEVICE_ID.name()));
			psupd.setString(5, jo.optString(DB.ENTRIES.DELETE_DATE.name()));
			psupd.setString(6, jo.optString(DB.ENTRIES.SUBJECT.name()));
			psupd.setInt(7, id);
			psupd.executeUpdate();
		} else {
			// No local row has this entry date and device id, so the entry is inserted as new.
			rsentry.close();
			Debug.p("NEU");
			store(jo);
		}

	}

	/**
	 * Builds the JSON for one local entry in the shape that store and makePatch read: the entry's
	 * columns, a blobs array in order_id order, and a tags array holding only each linked tag's
	 * TAG_NAME.
	 */
	static JSONObject e2j(int id) throws Exception {
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		Statement s2 = DB.conn.createStatement();
		DB.rs2json(DB.ENTRIES.ALL, jo, s2.executeQuery("SELECT * from entries where entry_id = " + id));
		s2.close();
		// Only an entry with no archive date gets its blobs; for an archived one the blobs array
		// stays empty.
		if (jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()) == null || jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()).length() == 0) {
			Statement s = DB.conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * from blobs where blob_id in (select blob_id from " + " entryblobs where entry_id = " + id + ") order by order_id");
			while (rs.next()) {
				JSONObject joblob = new JSONObject();
				DB.blobs2json(joblob, rs);
				ja.put(joblob);
			}
			rs.close();
			s.close();
		} else {
			// archived entries are sent as deleted, without subject and blobs
			jo.put(DB.ENTRIES.DELETE_DATE.name(), jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()));
			jo.put(DB.ENTRIES.ARCHIVE_DATE.name(), "");
			jo.put(DB.ENTRIES.SUBJECT.name(), "");
		}
		jo.put(_BLOBS, ja);
		Statement s = DB.conn.createStatement();
		ResultSet rs = s.executeQuery("SELECT * FROM tags where tag_id in (select tag_id from entrytagging where entry_id = " + id + ")");
		ja = new JSONArray();
		while (rs.next()) {
			JSONObject tags = new JSONObject();
			// Only TAG_NAME is copied, since the receiving side links tags by name.
			DB.rs2jsonX(DB.create(DB.TAGS.TAG_NAME), tags, rs);
			ja.put(tags);
		}
		jo.put(_TAGS, ja);
		rs.close();
		s.close();
		return jo;
	}

	/**
	 * Lists all tags in device id and entry date order, the order makeTagPatch merges on. The
	 * joins give one row per tag and sub-tag pair, or one row with a null SUB_TAG_NAME for a tag
	 * without sub-tags. Consecutive rows of the same tag are folded into one object whose sub-tag
	 * names go into an array under the meta-tags table name. Example: tag A with sub-tags B and C
	 * yields rows (A,B) and (A,C) and one object with [B, C].
	 */
	@SuppressWarnings("resource")
	public static JSONArray getTheTags(Connection conna) throws Exception {
		DB.DBData dbtags = DB.getRaw("SELECT tags.*, tags2.tag_name as SUB_TAG_NAME FROM tags left join metatags on tags.tag_id = metatags.meta_tag_id left join tags as tags2 on tags2.tag_id = metatags.tag_id order by device_id asc, entry_date asc", conna);
		JSONArray all = new JSONArray();
		JSONObject single = null;
		JSONArray subs = null;
		String curname = null;
		String tmp = null;
		String curdevid = null;
		String tmpdev = null;
		ResultSet rs = dbtags.rs;
		while (rs.next()) {
			String tmpnew = DB.TAGS.TAG_NAME._S(rs);
			tmpdev = DB.TAGS.DEVICE_ID._S(rs);
			// A new object starts when the name changes, or when the name is the same but both
			// device ids are known and differ, so equal names from two devices stay separate.
			if (curname == null || !curname.equals(tmpnew) || (curname.equals(tmpnew) && curdevid != null && tmpdev != null && !curdevid.equals(tmpdev))) {
				curname = tmpnew;
				curdevid = tmpdev;
				single = new JSONObject();
				all.put(single);
				DB.rs2jsonX(DB.TAGS.ALL, single, rs);
				tmp = rs.getString("SUB_TAG_NAME");
				if (tmp != null && tmp.length() > 0) {
					subs = new JSONArray();
					single.put(DB.METATAGS.table(), subs);
					subs.put(tmp);
				} else {
					// Without a first sub-tag no array is made, so further rows of this tag add
					// nothing.
					subs = null;
				}
			} else {
				if (subs != null) {
					tmp = rs.getString("SUB_TAG_NAME");
					subs.put(tmp);
				}
			}
		}
		dbtags.close();
		return all;
	}

	/**
	 * Returns each CHANGE_DEVICE_ID found in entries with its latest CHANGE_DATE, shaped by the
	 * _SYNCHEAD columns.
	 */
	public static JSONArray getList(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT max(CHANGE_DATE) as 'CHANGE_DATE', CHANGE_DEVICE_ID from entries group by CHANGE_DEVICE_ID");
		JSONArray ja = new JSONArray();
		DB.rs2joarr(DB._SYNCHEAD, ja, rs);
		return ja;
	}

	/**
	 * True when a DEVICEINFO row with this DEVICE_ID exists.
	 */
	public static boolean deviceok(String id, Connection conn) throws Exception {
		if (DB.getJOfromID(DB.DEVICEINFO.values(), id, DB.DEVICEINFO.DEVICE_ID) != null) {
			return true;
		} else {
			return false;
		}

	}

}
