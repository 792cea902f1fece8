package com.belnelio.apps.myshelf.desktop;

import com.belnelio.apps.myshelf.all.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.fh.FHJSONObject;

public class DB {
	/**
	 * Shared connection that every helper uses. It must be set before any call.
	 */
	static public Connection conn = null;

	/**
	 * Reading helpers never throw. The ResultSet readers return null or -1 on any error, and the
	 * JSONObject readers return null or 0. A caller cannot tell a stored -1 or 0 from a failed
	 * read.
	 */
	static public interface Table {
		public String tableName();

		public String _S(ResultSet rs);

		public int _i(ResultSet rs);

		/**
		 * Reads by the qualified label "TABLE.COLUMN", so callers can pick a column out of a join
		 * where the bare name appears in more than one table.
		 */
		public int _i2(ResultSet rs);

		public byte[] _b(ResultSet rs);

		public String fullName();

		public String name();

		public boolean isPK();

		public String _S(JSONObject jo);

		public int _i(JSONObject jo);

		public Table[] all();
	}

	/**
	 * Each Table enum is one table. The enum's simple name is the table name and each constant's
	 * name() is a column name. Only a constant built with (true) is a primary key, and this enum
	 * has none. The PK-based helpers therefore return null or do nothing for it, while
	 * delete(table, col, id) and the getFromCol variants still work.
	 */
	static public enum METATAGS implements Table {
		META_TAG_ID,
			TAG_ID;
		/**
		 * values() returns a fresh copy on every call, so it is cached once here. Declaration
		 * order matters: the PK helpers treat only the first element of the array as the key.
		 */
		public static final Table[] ALL = values();
		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		METATAGS(boolean pkey) {
			pk = pkey;
		}
		METATAGS() {
			pk = false;
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return METATAGS.class.getSimpleName();
		}

		
		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum ENTRYTAGGING implements Table {
		ENTRY_ID, TAG_ID;
		public static final Table[] ALL = values();
		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		ENTRYTAGGING(boolean pkey) {
			pk = pkey;
		}
		ENTRYTAGGING() {
			pk = false;
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return ENTRYTAGGING.class.getSimpleName();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum TAGS implements Table {
		/**
		 * TAG_ID is the only key column and must stay the first constant for the PK-based helpers
		 * to find it.
		 */
		TAG_ID(true), TAG_NAME, TAG_DESCRIPTION, ENTRY_DATE, DEVICE_ID, DELETE_DATE, CHANGE_COUNTER;
		public static final Table[] ALL = values();
		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		TAGS(boolean pkey) {
			pk = pkey;
		}
		TAGS() {
			pk = false;
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return TAGS.class.getSimpleName();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum BLOBS implements Table {
		BLOB_ID(true), DATATYPE_ID, DATA_BLOB, ORDER_ID, DATA_BLOB_BIG;
		public static final Table[] ALL = values();

		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		BLOBS(boolean pkey) {
			pk = pkey;
		}
		BLOBS() {
			pk = false;
		}

		public static BLOBS[] create(BLOBS... x) {
			return x;
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				Debug.e(e);
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				Debug.e(e);
				Debug.p(fullName());
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				Debug.e(e);
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return BLOBS.class.getSimpleName();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum DEVICEINFO implements Table {
		DEVICE_ID, DEVICE_DESCRIPTION;
		public static final Table[] ALL = values();
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		DEVICEINFO(boolean pkey) {
			pk = pkey;
		}
		DEVICEINFO() {
			pk = false;
		}
		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return DEVICEINFO.class.getSimpleName();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum ENTRYBLOBS implements Table {
		ENTRY_ID, BLOB_ID;
		public static final Table[] ALL = values();
		boolean pk;

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		ENTRYBLOBS(boolean pkey) {
			pk = pkey;
		}
		ENTRYBLOBS() {
			pk = false;
		}

		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public static String table() {
			return ENTRYBLOBS.class.getSimpleName();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}
	static public enum ENTRIES implements Table {
		ENTRY_ID(true), ENTRY_DATE, CHANGE_DATE, SUBJECT, DEVICE_ID, ARCHIVE_DATE, BLOBORDER, DELETE_DATE, CHANGE_DEVICE_ID;
		static public final Table[] ALL = values();
		/**
		 * Two separate UPDATEs run, and no transaction is opened here. CHANGE_DATE is stored as
		 * whole seconds, so 1234567 ms becomes "1234".
		 */
		static public void update(String devid, int eid) throws Exception {
			DB.update(ALL, eid, CHANGE_DEVICE_ID, devid);
			DB.update(ALL, eid, CHANGE_DATE, System.currentTimeMillis() / 1000L + "");
		}
		boolean pk;

		static public String table() {
			return ENTRIES.class.getSimpleName();
		}

		public Table[] all() {
			return ALL;
		}
		public boolean isPK() {
			return pk;
		}
		ENTRIES(boolean pkey) {
			pk = pkey;
		}
		ENTRIES() {
			pk = false;
		}

		public String tableName() {
			return getDeclaringClass().getSimpleName();
		}

		public String _S(ResultSet rs) {
			try {
				return rs.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(ResultSet rs) {
			try {
				return rs.getInt(this.name());
			} catch (Exception e) {
				return -1;
			}
		}

		public int _i2(ResultSet rs) {
			try {
				return rs.getInt(this.fullName());
			} catch (Exception e) {
				return -1;
			}
		}

		public byte[] _b(ResultSet rs) {
			try {
				return rs.getBytes(this.name());
			} catch (Exception e) {
				return null;
			}
		}
		public String fullName() {
			return tableName() + "." + name();
		}

		public String _S(JSONObject jo) {
			try {
				return jo.getString(this.name());
			} catch (Exception e) {
				return null;
			}
		}

		public int _i(JSONObject jo) {
			try {
				return Integer.parseInt(jo.getString(this.name()));
			} catch (Exception e) {
				return 0;
			}
		}
	}

	/**
	 * Column lists without the PK, suitable for the insert helpers and stable as cache keys for
	 * insertTable(Object[], ...).
	 */
	static public final Table[] _ENTRYADDING = { ENTRIES.ENTRY_DATE, ENTRIES.CHANGE_DATE, ENTRIES.SUBJECT,
			ENTRIES.DEVICE_ID };
	static public final Table[] _ENTRYDEL = { ENTRIES.SUBJECT, ENTRIES.ENTRY_DATE, ENTRIES.CHANGE_DATE,
			ENTRIES.DELETE_DATE, ENTRIES.DEVICE_ID };
	static public final Table[] _SYNCHEAD = { ENTRIES.CHANGE_DATE, ENTRIES.CHANGE_DEVICE_ID };
	static public Object[] create(Object... o) {
		return o;
	}
	static public String[] create(String... o) {
		return o;
	}
	static public Table[] create(Table... f) {
		return f;
	}

	static public JSONObject getJOfromID(Table[] table, int id) throws Exception {
		return getJOfromID(table, id + "");
	}

	/**
	 * Returns null when the array is empty, when its first column is not a PK, or when no row
	 * matches. Each listed column is read as a string.
	 */
	static public JSONObject getJOfromID(Table[] table, String id) throws Exception {
		Table pk = null;
		// only the first column is taken as the primary key
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return null;
		String tableName = pk.tableName();
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where " + pk.name() + " = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		JSONObject jo = new JSONObject();
		for (Table t : table)jo.put(t.name(), rs.getString(t.name()));
		rs.close();
		ps.close();
		return jo;
	}

	/**
	 * Column names come from the array in order, with PK columns skipped. For example, (ENTRY_ID,
	 * SUBJECT, DEVICE_ID) gives "INSERT INTO ENTRIES (SUBJECT, DEVICE_ID) VALUES(?, ?)". All
	 * columns must belong to table[0]'s table, and an empty array throws.
	 */
	static public String insertTable(JSONObject jo, Table... table) throws Exception {
		String ins = "INSERT INTO " + table[0].tableName() + " (";
		String values = " VALUES(";
		Vector<String> vals = new Vector<String>();
		for (int i = 0; i < table.length; ++i) {
			if (table[i].isPK()) continue;

			// optString yields "" for a missing key, so absent fields are stored as empty strings
			// rather than NULL.
			vals.add(jo.optString(table[i].name()));
			ins += table[i].name();
			values += "?";
			if (i != table.length - 1) {
				ins += ", ";
				values += ", ";
			}
		}
		ins += ")" + values + ")";
		PreparedStatement ps = conn.prepareStatement(ins);
		for (int i = 0; i < vals.size(); ++i) {
			ps.setString(i + 1, vals.get(i));
		}
		ps.executeUpdate();
		// Returns the generated key as a string. It returns null when the driver reports none,
		// reports "0" or null, or fails while reading it; those errors are swallowed.
		String ret = null;
		try {
			ResultSet retkey = ps.getGeneratedKeys();
			retkey.next();
			ret = retkey.getString(1);
			if (ret == null || ret.trim().equalsIgnoreCase("0")) {
				ret = null;
			}
			retkey.close();
		} catch (Exception e) {}
		ps.close();
		return ret;
	}

	/**
	 * Same as insertTable, except that empty strings, including ones from missing keys, are
	 * written as SQL NULL.
	 */
	static public String insertTableNull(JSONObject jo, Table... table) throws Exception {
		String ins = "INSERT INTO " + table[0].tableName() + " (";
		String values = " VALUES(";
		Vector<String> vals = new Vector<String>();
		for (int i = 0; i < table.length; ++i) {
			if (table[i].isPK()) continue;
			vals.add(jo.optString(table[i].name()));
			ins += table[i].name();
			values += "?";
			if (i != table.length - 1) {
				ins += ", ";
				values += ", ";
			}
		}
		ins += ")" + values + ")";
		PreparedStatement ps = conn.prepareStatement(ins);
		for (int i = 0; i < vals.size(); ++i) {
			String tmp = vals.get(i);
			if (tmp != null && tmp.length() == 0) {
				tmp = null;
			}
			ps.setString(i + 1, tmp);
		}
		ps.executeUpdate();
		String ret = null;
		try {
			ResultSet retkey = ps.getGeneratedKeys();
			retkey.next();
			ret = retkey.getString(1);
			if (ret == null || ret.trim().equalsIgnoreCase("0")) {
				ret = null;
			}
			retkey.close();
		} catch (Exception e) {}
		ps.close();
		return ret;
	}

	/**
	 * Cached statements are keyed by array identity, because arrays do not override equals or
	 * hashCode. A lookup only hits when the caller passes the same array instance, such as
	 * _ENTRYADDING. An inline varargs list builds a new array on every call, so each such call
	 * prepares and stores another statement.
	 */
	static private HashMap<Table[], PreparedStatement> h = new HashMap<Table[], PreparedStatement>();
	static private Table[] last = null;

	/**
	 * objVals[i] binds to placeholder i+1. Values must therefore follow the table's non-PK columns
	 * in order, with PK columns left out. byte[] values bind as bytes, null binds as SQL NULL and
	 * anything else binds through toString().
	 */
	static public String insertTable(Object[] objVals, Table... table) throws Exception {
		if (objVals == null || table == null) return null;
		PreparedStatement cachedPS = h.get(table);
		if (cachedPS == null) {
			String ins = "INSERT INTO " + table[0].tableName() + " (";
			String values = " VALUES(";
			for (int i = 0; i < table.length; ++i) {
				if (table[i].isPK()) continue;
				ins += table[i].name();
				values += "?";
				if (i != table.length - 1) {
					ins += ", ";
					values += ", ";
				}
			}
			ins += ")" + values + ")";
			cachedPS = conn.prepareStatement(ins);
			h.put(table, cachedPS);
			last = table;
		}

		for (int i = 0; i < objVals.length; ++i) {
			Object o = objVals[i];
			if (o instanceof byte[]) {
				cachedPS.setBytes(i + 1, (byte[])o);
			} else if (o == null) {
				cachedPS.setString(i + 1, null);
			} else {
				cachedPS.setString(i + 1, o.toString());
			}
		}
		// The cached statement stays open after this call. It is released only by close(...),
		// closeAll() or closeLast().
		cachedPS.executeUpdate();
		String ret = null;
		try {
			ResultSet retkey = cachedPS.getGeneratedKeys();
			retkey.next();
			ret = retkey.getString(1);
			if (ret == null || ret.trim().equalsIgnoreCase("0")) {
				ret = null;
			}
			retkey.close();
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Closes only the statement created most recently by the cache. last is not cleared, so a
	 * second call finds no entry and returns.
	 */
	public static void closeLast() throws Exception {
		if (last == null) return;
		PreparedStatement ps = h.get(last);
		if (ps == null) return;
		ps.close();
		h.remove(last);
	}

	static public void close(Table[] table) throws Exception {
		PreparedStatement cachedPS = h.get(table);
		if (cachedPS != null) {
			cachedPS.close();
		}
		h.remove(table);
	}

	static public void close(Table[]... tables) throws Exception {
		for (Table[] t : tables) {
			PreparedStatement cachedPS = h.get(t);
			if (cachedPS != null) {
				cachedPS.close();
			}
			h.remove(t);
		}
	}

	static public void closeAll() throws Exception {
		// Removing through the iterator avoids a ConcurrentModificationException while the key set
		// is being walked.
		for (Iterator<Table[]> it = h.keySet().iterator(); it.hasNext();) {
			Table[] t = it.next();
			h.get(t).close();
			it.remove();
		}
	}

	/**
	 * Only the first array element is treated as the key, and the method does nothing unless it is
	 * a PK. Empty or missing JSON values become NULL.
	 */
	static public void updateAllStringsNull(Table[] table, JSONObject jo, String idval) throws Exception {
		Table pk = null;
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return;
		String tableName = pk.tableName();
		String ins = "UPDATE " + tableName + " SET ";
		Vector<String> vals = new Vector<String>();
		for (int i = 0; i < table.length; ++i) {
			if (table[i].isPK()) continue;
			vals.add(jo.optString(table[i].name()));
			ins += table[i].name() + " = ?";
			if (i != table.length - 1) {
				ins += ", ";
			}
		}
		ins += " where " + pk.name() + " = ?";
		PreparedStatement ps = conn.prepareStatement(ins);
		int i;
		for (i = 0; i < vals.size(); ++i) {
			String tmp = vals.get(i);
			if (tmp != null && tmp.length() == 0) {
				tmp = null;
			}
			ps.setString(i + 1, tmp);
		}
		// After the loop, i equals vals.size(), so the key binds to the placeholder after the last
		// SET value.
		ps.setString(i + 1, idval);
		ps.executeUpdate();
		ps.close();
	}

	static public void update(Table[] table, int id, Table col, String val) throws Exception {
		Table pk = null;
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return;
		String tableName = pk.tableName();
		PreparedStatement ps = conn.prepareStatement("UPDATE " + tableName + " SET " + col.name() + " = ? where "
				+ pk.name() + " = ?");
		ps.setInt(2, id);
		ps.setString(1, val);
		ps.executeUpdate();
		ps.close();
	}

	static public void update(Table[] table, int id, Table col, byte[] val) throws Exception {
		Table pk = null;
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return;
		String tableName = pk.tableName();
		PreparedStatement ps = conn.prepareStatement("UPDATE " + tableName + " SET " + col.name() + " = ? where "
				+ pk.name() + " = ?");
		ps.setInt(2, id);
		ps.setBytes(1, val);
		ps.executeUpdate();
		ps.close();
	}

	static public void delete(Table[] table, int id) throws Exception {
		Table pk = null;
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return;
		String tableName = pk.tableName();
		PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tableName + " where " + pk.name() + " = ?");
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Deletes every row where col equals id, not just one. This works for tables without a PK.
	 */
	static public void delete(Table[] table, Table col, int id) throws Exception {
		String tableName = table[0].tableName();
		PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tableName + " where " + col.name() + " = ?");
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}

	static public void upddelRaw(String sql) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.executeUpdate();
		ps.close();
	}

	static public String getFromID(Table[] table, int id, Table col) throws Exception {
		return getFromID(table, id + "", col);
	}

	static public String getFromID(Table[] table, String id, Table col) throws Exception {
		Table pk = null;
		if (table.length != 0 && table[0].isPK()) {
			pk = table[0];
		}
		if (pk == null) return null;
		String tableName = pk.tableName();
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where " + pk.name() + " = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		String val = rs.getString(col.name());
		rs.close();
		ps.close();
		return val;
	}

	/**
	 * The caller owns both handles and must call close() after reading. Closing the ResultSet
	 * first and then its statement releases both.
	 */
	static public class DBData {
		public PreparedStatement ps;
		public ResultSet rs;

		public void close() {
			try {
				rs.close();
				ps.close();
			} catch (Exception e) {
				Debug.e(e);
			}
		}
	}

	/**
	 * The returned cursor is positioned before the first row.
	 */
	static public DBData getAll(Table[] table) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table[0].tableName());
		ResultSet rs = ps.executeQuery();
		DBData db = new DBData();
		db.ps = ps;
		db.rs = rs;
		return db;
	}

	/**
	 * Order keys are joined with their enum names, which these enums do not override, giving
	 * "A,B". An empty orderkeys array leaves a bare "order by".
	 */
	static public DBData getAll(Table[] table, Table... orderkeys) throws Exception {
		if (orderkeys == null) return null;
		String order = "";
		for (int i = 0; i < orderkeys.length; ++i) {
			order += orderkeys[i];
			if (i < orderkeys.length - 1) order += ",";
		}
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table[0].tableName() + " order by " + order);
		ResultSet rs = ps.executeQuery();
		DBData db = new DBData();
		db.ps = ps;
		db.rs = rs;
		return db;
	}

	static public final DBData getAll(String table, Table orderkey) throws Exception {
		if (orderkey == null) return null;
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " order by " + orderkey.name());
		ResultSet rs = ps.executeQuery();
		DBData db = new DBData();
		db.ps = ps;
		db.rs = rs;
		return db;
	}

	static public final DBData getRaw(String sql) throws Exception {
		return getRaw(sql, null);
	}

	/**
	 * A null c falls back to the shared conn. The sql runs exactly as given.
	 */
	static public final DBData getRaw(String sql, Connection c) throws Exception {
		if (c == null) {
			c = conn;
		}
		PreparedStatement ps = c.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		DBData db = new DBData();
		db.ps = ps;
		db.rs = rs;
		return db;
	}

	/**
	 * Any error, including a missing table, returns 0, which looks the same as an empty table.
	 * When prepare fails, rs and ps are still null, and the resulting exception is swallowed by
	 * the inner catch.
	 */
	static public final int countAll(Table[] table) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT count(*) AS test FROM " + table[0].tableName());
			rs = ps.executeQuery();
			if (rs.next()) {
				int x = rs.getInt(1);
				rs.close();
				ps.close();
				return x;
			} else {
				rs.close();
				ps.close();
				return 0;
			}
		} catch (Exception e) {
			try {
				rs.close();
				ps.close();
			} catch (Exception x) {};
			return 0;
		}
	}

	/**
	 * The sql must return the count in the first column of the first row. No rows or any error
	 * gives 0.
	 */
	static public final int countRaw(String sql) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				int x = rs.getInt(1);
				rs.close();
				ps.close();
				return x;
			} else {
				rs.close();
				ps.close();
				return 0;
			}
		} catch (Exception e) {
			try {
				rs.close();
				ps.close();
			} catch (Exception x) {};
			return 0;
		}
	}

	static public final int countID(Table[] table, Table col, int id) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT count(*) AS test FROM " + table[0].tableName() + " where " + col.name()
					+ " = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				int x = rs.getInt(1);
				rs.close();
				ps.close();
				return x;
			} else {
				rs.close();
				ps.close();
				return 0;
			}
		} catch (Exception e) {
			try {
				rs.close();
				ps.close();
			} catch (Exception x) {};
			return 0;
		}
	}

	static public final int countAll(String table) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT count(*) AS test FROM " + table);
			rs = ps.executeQuery();
			if (rs.next()) {
				int x = rs.getInt(1);
				rs.close();
				ps.close();
				return x;
			} else {
				rs.close();
				ps.close();
				return 0;
			}
		} catch (Exception e) {
			try {
				rs.close();
				ps.close();
			} catch (Exception x) {};
			return 0;
		}
	}

	static public final JSONObject getJOfromID(Table[] table, int id, Table whereKey) throws Exception {
		return getJOfromID(table, id + "", whereKey);
	}

	/**
	 * The table queried is whereKey's table, and only the first matching row is read. A read error
	 * inside _b comes back as null, not as an exception.
	 */
	static public final byte[] getBytesFromCol(Table[] table, Table whereKey, String id, Table fromKey) throws Exception {
		String tableName = whereKey.tableName();
		byte[] ret = null;
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where " + whereKey.name()
				+ " = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		ret = fromKey._b(rs);
		rs.close();
		ps.close();
		return ret;
	}

	/**
	 * Only the stored column is lowercased, so id must already be lowercase to match.
	 */
	static public final String getFromColLower(Table[] table, Table whereKey, String id, Table fromKey) throws Exception {
		String tableName = whereKey.tableName();
		String ret = null;
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where lower(" + whereKey.name()
				+ ") = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		ret = fromKey._S(rs);
		rs.close();
		ps.close();
		return ret;
	}

	static public final String getFromCol(Table[] table, Table whereKey, String id, Table fromKey) throws Exception {
		String tableName = whereKey.tableName();
		String ret = null;
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where (" + whereKey.name()
				+ ") = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		ret = fromKey._S(rs);
		rs.close();
		ps.close();
		return ret;
	}

	/**
	 * Unlike the single-key lookups, this one queries table[0]'s table, so both keys and fromKey
	 * must belong to it.
	 */
	static public final String getFromCols(Table[] table, Table whereKey1, String id1, Table whereKey2, String id2,
			Table fromKey) throws Exception {
		String tableName = table[0].tableName();
		String ret = null;
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where " + whereKey1.name()
				+ " = ? AND " + whereKey2.name() + " = ?");
		ps.setString(1, id1);
		ps.setString(2, id2);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		ret = fromKey._S(rs);
		rs.close();
		ps.close();
		return ret;
	}

	/**
	 * Looks the row up by whereKey in whereKey's own table, so no PK is needed. Only the first
	 * matching row is used.
	 */
	static public final FHJSONObject getJOfromID(Table[] table, String id, Table whereKey) throws Exception {
		String tableName = whereKey.tableName();
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tableName + " where " + whereKey.name()
				+ " = ?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return null;
		FHJSONObject jo = new FHJSONObject();
		for (Table t : table)jo.put(t.name(), rs.getString(t.name()));
		rs.close();
		ps.close();
		return jo;
	}

	/**
	 * Moves the cursor to the first row itself, skips PK columns and closes rs but not its
	 * statement. Nothing is written when no row exists.
	 */
	static public void rs2json(Table[] tab, JSONObject jo, ResultSet rs) throws Exception {
		if (!rs.next()) return;
		for (Table t : tab) {
			if (!t.isPK()) {
				jo.put(t.name(), rs.getString(t.name()));
			}
		}
		rs.close();
	}

	/**
	 * Does not move the cursor, so the caller must position rs on a row first.
	 */
	static public void rs2jsonX(Table[] tab, JSONObject jo, ResultSet rs) throws Exception {
		for (Table t : tab) {
			if (!t.isPK()) {
				jo.put(t.name(), rs.getString(t.name()));
			}
		}
	}

	static public void rs2jsonX(String[] tab, JSONObject jo, ResultSet rs) throws Exception {
		for (String t : tab) {
			jo.put(t, rs.getString(t));
		}
	}

	/**
	 * Adds one object per remaining row and closes rs but leaves its statement open.
	 */
	static public void rs2joarr(Table[] tab, JSONArray ja, ResultSet rs) throws Exception {
		while (rs.next()) {
			JSONObject jo = new JSONObject();
			rs2jsonX(tab, jo, rs);
			ja.put(jo);
		}
		rs.close();
	}

	static public void rs2joarr(String[] tab, JSONArray ja, ResultSet rs) throws Exception {
		while (rs.next()) {
			JSONObject jo = new JSONObject();
			rs2jsonX(tab, jo, rs);
			ja.put(jo);
		}
		rs.close();
	}

	/**
	 * rs must already be on a row. When DATATYPE_ID is 100, the blob columns go out as Base64 and
	 * DATA_BLOB_BIG is left out if it is null or empty. Every other column, and blobs of other
	 * types, are written as strings.
	 */
	static public void blobs2json(JSONObject jo, ResultSet rs) throws Exception {
		for (Table t : BLOBS.ALL) {
			if (t.isPK()) continue;
			if (t == BLOBS.DATA_BLOB && rs.getInt(BLOBS.DATATYPE_ID.name()) == 100) {
				jo.put(t.name(), Base64.encodeBase64String(rs.getBytes(t.name())));
			} else if (t == BLOBS.DATA_BLOB_BIG && rs.getInt(BLOBS.DATATYPE_ID.name()) == 100) {
				byte[] big = rs.getBytes(t.name());
				if (big != null && big.length > 0) jo.put(t.name(), Base64.encodeBase64String(big));
			} else {
				jo.put(t.name(), rs.getString(t.name()));
			}
		}
	}
	static private String[] alltabs = null;
	/**
	 * The list is built once and reused. It holds each nested enum whose first declared interface
	 * is Table, so a table enum that lists another interface first would be missed.
	 */
	static public String[] getTables() {
		Vector<String> v = new Vector<String>();
		if (alltabs == null) {
			for (Class c : DB.class.getDeclaredClasses()) {
				Class[] interf = c.getInterfaces();
				if (interf != null && interf.length > 0) {
					if (interf[0] == DB.Table.class) {
						if (c.isEnum()) {
							v.add(c.getSimpleName());
						}
					}
				}
			}
			alltabs = new String[v.size()];
			v.copyInto(alltabs);
		}
		return alltabs;
	}
}
