/*
 * Part of the stand-in backend (see Backend): the tables of the data file, held in memory.
 * Tests start each from the file as it is (reset).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Store {
    private static JSONObject data;

    static synchronized void reset() {
        try {
            data = new JSONObject(Backend.readDataFile());
        } catch (Exception e) {
            throw new IllegalStateException("data file " + Backend.dataFile(), e);
        }
    }

    /** A table of the data file (created empty when the file has none). */
    public static synchronized JSONArray table(String name) {
        JSONArray t = data.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try { data.put(name, t); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        return t;
    }

    /** The rows of a table whose field equals the value (compared as text). */
    public static synchronized List<JSONObject> where(String table, String field, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(row.optString(field))) rows.add(row);
        }
        return rows;
    }

    /** The first row whose field equals the value, or null. */
    public static JSONObject find(String table, String field, Object value) {
        List<JSONObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row, giving it the next id in its id field. */
    public static synchronized JSONObject insert(String table, String idField, JSONObject row) throws Exception {
        JSONArray t = table(table);
        long max = 0;
        for (int i = 0; i < t.length(); i++) max = Math.max(max, t.getJSONObject(i).optLong(idField));
        row.put(idField, max + 1);
        t.put(row);
        return row;
    }

    public static synchronized void remove(String table, JSONObject row) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            if (t.opt(i) == row) { t.remove(i); return; }
        }
    }
}
