package org.json.fh;

import org.json.JSONException;
import org.json.JSONObject;

import com.belnelio.apps.myshelf.desktop.DB;

/**
 * A JSONObject that reads a value by the table column it was stored under.
 */
public class FHJSONObject extends JSONObject {

	public int getInt(DB.Table t) throws JSONException {
		return getInt(t.name());
	}
}
