/*
 * Stores JSON documents by string key in SQLite, one table per collection, plus a _collections
 * table that records each collection's index fields as a JSON array. The constructor loads that
 * registry into the collections map. Every public method is synchronized on the one instance, so
 * the map and the table schemas change together. save copies each index field from the document
 * into its own column, and reads and queries go through select, which quotes identifiers, binds
 * every value as a string and returns rows as JSON objects. Reads, deletes and clears on a
 * collection not in the map return empty results or do nothing, while save defines the collection
 * first.
 */
package io.ionic.starter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GenericSQLiteStorage - JSON documents by key in SQLite, one table per collection.
 *
 * Each collection table holds id, data, createdAt, updatedAt and one column per index field. The
 * index columns have NUMERIC affinity and hold String.valueOf of the document's field, so a filter
 * value given as text ("5", "false") matches the JSON number or boolean that was saved, and numeric
 * comparisons compare numbers.
 */
public class GenericSQLiteStorage {
    private static final String DB_NAME = "native_storage.db";
    private static final String COLLECTIONS_TABLE = "_collections";

    /** The row's own columns; an index field of the same name is the row's value, not the document's */
    private static final List<String> ROW_COLUMNS = Arrays.asList("id", "data", "createdAt", "updatedAt");

    /**
     * The shared instance; getInstance replaces it whenever it is given a different application
     * context.
     */
    private static GenericSQLiteStorage instance;

    private final Context appContext;
    /**
     * One writable database, opened in the constructor and used by every call.
     */
    private final SQLiteDatabase db;
    /** Collection name to its index fields, as stored in _collections */
    private final Map<String, List<String>> collections = new LinkedHashMap<>();

    private GenericSQLiteStorage(Context appContext) {
        this.appContext = appContext;
        // Version 1 with an empty onUpgrade: onCreate makes only the registry table, and
        // defineCollection creates the collection tables later.
        this.db = new SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + COLLECTIONS_TABLE + " (name TEXT PRIMARY KEY, indexes TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        // Rebuilds the in-memory registry from _collections, so collections defined in an earlier
        // run are known at once; fromJsonArray throws IllegalStateException if a stored indexes
        // value is not a JSON array.
        try (Cursor c = db.rawQuery("SELECT name, indexes FROM " + COLLECTIONS_TABLE, null)) {
            while (c.moveToNext()) {
                collections.put(c.getString(0), fromJsonArray(c.getString(1)));
            }
        }
    }

    /** One shared instance for the app */
    public static synchronized GenericSQLiteStorage getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compares contexts by identity, so a different application context gets a new instance
        // and reopens the database instead of keeping one bound to the old context.
        if (instance == null || instance.appContext != appContext) {
            instance = new GenericSQLiteStorage(appContext);
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // Collection / Schema
    // ------------------------------------------------------------------

    /**
     * Creates the collection, or adds the index fields it does not have yet and fills them from the
     * stored documents. Fields already defined stay.
     */
    public synchronized void defineCollection(String collection, List<String> indexes) {
        List<String> current = collections.get(collection);
        List<String> added = new ArrayList<>();
        // Collects only fields not yet defined, drops repeats in the request and keeps their
        // order: with current [a, b] and indexes [b, c, c, d], added is [c, d].
        for (String field : indexes) {
            if ((current == null || !current.contains(field)) && !added.contains(field)) added.add(field);
        }
        // Returns early only when the collection exists and nothing is new; a new collection with
        // an empty list still gets its table and registry row.
        if (current != null && added.isEmpty()) return;

        // The existing fields followed by the new ones; this full list is the one stored and later
        // used by save.
        List<String> all = current != null ? new ArrayList<>(current) : new ArrayList<>();
        all.addAll(added);
        // Table creation, new columns, registry row and backfill commit together or roll back
        // together; the map is updated only after endTransaction, so an exception leaves both
        // unchanged.
        db.beginTransaction();
        try {
            if (current == null) {
                // IF NOT EXISTS keeps a table of this name that has no registry row, instead of
                // failing.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table(collection)
                        + " (id TEXT PRIMARY KEY, data TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)");
            }
            for (String field : added) {
                // id, data, createdAt and updatedAt already exist as columns, and ALTER TABLE
                // would fail on a duplicate column name, so they get no new column.
                if (ROW_COLUMNS.contains(field)) continue;
                db.execSQL("ALTER TABLE " + table(collection) + " ADD COLUMN " + quote(field) + " NUMERIC");
            }
            ContentValues def = new ContentValues();
            def.put("name", collection);
            def.put("indexes", new JSONArray(all).toString());
            // CONFLICT_REPLACE overwrites the collection's registry row with the full new list.
            db.insertWithOnConflict(COLLECTIONS_TABLE, null, def, SQLiteDatabase.CONFLICT_REPLACE);
            // Backfills only an existing collection, because a new table has no rows yet. For
            // example, adding "age" sets the column to "30" for a document {"age":30}, which
            // NUMERIC affinity stores as 30, and to NULL where the document lacks the field.
            if (current != null) {
                try (Cursor c = db.rawQuery("SELECT id, data FROM " + table(collection), null)) {
                    while (c.moveToNext()) {
                        ContentValues values = indexValues(c.getString(1), added);
                        // values is empty only when every added field is a row column, and then
                        // the row needs no update.
                        if (values.size() > 0) db.update(table(collection), values, "id = ?", new String[]{c.getString(0)});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The cache changes only after the commit, keeping it in step with _collections.
        collections.put(collection, all);
    }

    public synchronized List<String> getCollectionIndexes(String collection) {
        List<String> indexes = collections.get(collection);
        // Returns a copy, so callers cannot change the cached list; an unknown collection gives an
        // empty list.
        return indexes != null ? new ArrayList<>(indexes) : new ArrayList<>();
    }

    public synchronized List<String> getCollections() {
        return new ArrayList<>(collections.keySet());
    }

    // ------------------------------------------------------------------
    // CRUD
    // ------------------------------------------------------------------

    /** Saves a document; a new key gets createdAt, an existing one keeps it and gets a new updatedAt */
    public synchronized void save(String collection, String key, String value) {
        // An unknown collection is defined with no index fields, so its document is stored with
        // only data and timestamps.
        if (!collections.containsKey(collection)) defineCollection(collection, new ArrayList<>());
        long now = System.currentTimeMillis();
        // A value that does not parse as a JSON object still saves, with every index column NULL.
        ContentValues values = indexValues(value, collections.get(collection));
        values.put("data", value);
        values.put("updatedAt", now);
        // Tries an update first. Zero changed rows means the key is new, so the row is inserted
        // with createdAt equal to updatedAt. An existing row keeps createdAt because the update
        // values never contain it.
        if (db.update(table(collection), values, "id = ?", new String[]{key}) == 0) {
            values.put("id", key);
            values.put("createdAt", now);
            db.insertOrThrow(table(collection), null, values);
        }
    }

    public synchronized String get(String collection, String key) {
        JSONObject row = getWithMetadata(collection, key);
        return row != null ? row.optString("data") : null;
    }

    public synchronized JSONObject getWithMetadata(String collection, String key) {
        // The key is bound as a parameter, and -1 as the limit returns every match.
        JSONArray rows = select(collection, "id = ?", List.of(key), null, -1, 0);
        return rows.length() > 0 ? rows.optJSONObject(0) : null;
    }

    public synchronized boolean exists(String collection, String key) {
        // Reads the whole row just to test whether it is there.
        return getWithMetadata(collection, key) != null;
    }

    public synchronized void delete(String collection, String key) {
        // An unknown collection or a missing key deletes nothing and raises no error.
        if (!collections.containsKey(collection)) return;
        db.delete(table(collection), "id = ?", new String[]{key});
    }

    // ------------------------------------------------------------------
    // Bulk reads and queries
    // ------------------------------------------------------------------

    public synchronized JSONArray getAll(String collection, int limit) {
        // With no ORDER BY, rows come back in whatever order SQLite returns them.
        return select(collection, null, new ArrayList<>(), null, limit, 0);
    }

    /** Equality filters on index fields */
    public synchronized JSONArray query(String collection, Map<String, String> filters,
                                        String orderBy, int limit, int offset) {
        List<String> args = new ArrayList<>();
        // filterClause gives null for no filters, so select adds no WHERE.
        String where = filterClause(filters, args);
        return select(collection, where, args, orderBy, limit, offset);
    }

    /** Equality conditions joined with a where clause over index fields, whose ? take whereArgs */
    public synchronized JSONArray query(String collection, Map<String, String> conditions,
                                        String where, String[] whereArgs, String orderBy, int limit) {
        List<String> args = new ArrayList<>();
        String clause = filterClause(conditions, args);
        if (where != null && !where.isEmpty()) {
            // Condition placeholders come before the caller's clause, so their args go first.
            // Conditions {status: "open"}, where "age > ?" and whereArgs ["18"] give "status" = ?
            // AND (age > ?) with args [open, 18]. whereArgs is ignored when where is empty.
            clause = (clause == null ? "" : clause + " AND ") + "(" + where + ")";
            if (whereArgs != null) {
                for (String arg : whereArgs) args.add(arg);
            }
        }
        return select(collection, clause, args, orderBy, limit, 0);
    }

    /** An index field compared as a number; the operator is one of <, >, <=, >=, =, != */
    public synchronized JSONArray queryNumeric(String collection, String field, String operator, long value,
                                               Map<String, String> filters, String orderBy, int limit, int offset) {
        List<String> args = new ArrayList<>();
        String clause = filterClause(filters, args);
        // Field "age", operator ">=", value 18 and filters {city: "X"} give "city" = ? AND "age"
        // >= ? with args [X, 18]; the operator is inserted as given.
        clause = (clause == null ? "" : clause + " AND ") + quote(field) + " " + operator + " ?";
        args.add(String.valueOf(value));
        return select(collection, clause, args, orderBy, limit, offset);
    }

    public synchronized int count(String collection) {
        return countWithFilters(collection, null);
    }

    public synchronized int countWithFilters(String collection, Map<String, String> filters) {
        // An unknown collection counts 0 without touching the database.
        if (!collections.containsKey(collection)) return 0;
        List<String> args = new ArrayList<>();
        String where = filterClause(filters, args);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table(collection)
                + (where != null ? " WHERE " + where : ""), args.toArray(new String[0]))) {
            // COUNT(*) always yields one row; the moveToFirst check only guards the read.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized List<String> getKeys(String collection) {
        List<String> keys = new ArrayList<>();
        if (!collections.containsKey(collection)) return keys;
        // Keys come back in table order, with no ORDER BY.
        try (Cursor c = db.rawQuery("SELECT id FROM " + table(collection), null)) {
            while (c.moveToNext()) keys.add(c.getString(0));
        }
        return keys;
    }

    // ------------------------------------------------------------------
    // Clearing
    // ------------------------------------------------------------------

    public synchronized void clearCollection(String collection) {
        if (!collections.containsKey(collection)) return;
        // Deletes the rows but keeps the table and registry row, so the index fields stay defined.
        db.delete(table(collection), null, null);
    }

    public synchronized void clearAll() {
        // Clears only the collections in the map.
        for (String collection : collections.keySet()) {
            db.delete(table(collection), null, null);
        }
    }

    public synchronized void dropCollection(String collection) {
        // Removes the table, the registry row and the map entry; a later save under this name
        // recreates the collection with no index fields.
        if (!collections.containsKey(collection)) return;
        db.execSQL("DROP TABLE IF EXISTS " + table(collection));
        db.delete(COLLECTIONS_TABLE, "name = ?", new String[]{collection});
        collections.remove(collection);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Rows {id, data, createdAt, updatedAt}; a limit of -1 means no limit */
    private JSONArray select(String collection, String where, List<String> args, String orderBy, int limit, int offset) {
        JSONArray rows = new JSONArray();
        if (!collections.containsKey(collection)) return rows;
        String sql = "SELECT id, data, createdAt, updatedAt FROM " + table(collection)
                + (where != null ? " WHERE " + where : "")
                + (orderBy != null && !orderBy.isEmpty() ? " ORDER BY " + orderClause(orderBy) : "")
                + " LIMIT ? OFFSET ?";
        // limit and offset are bound after the filter args, matching the order of the placeholders
        // in the SQL.
        List<String> bound = new ArrayList<>(args);
        bound.add(String.valueOf(limit));
        bound.add(String.valueOf(offset));
        try (Cursor c = db.rawQuery(sql, bound.toArray(new String[0]))) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("id", c.getString(0));
                row.put("data", c.getString(1));
                row.put("createdAt", c.getLong(2));
                row.put("updatedAt", c.getLong(3));
                rows.put(row);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static String filterClause(Map<String, String> filters, List<String> args) {
        if (filters == null || filters.isEmpty()) return null;
        List<String> parts = new ArrayList<>();
        // Map iteration order sets both the placeholder order and the args order: {status: "open",
        // type: "a"} gives "status" = ? AND "type" = ? with args [open, a].
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            parts.add(quote(filter.getKey()) + " = ?");
            args.add(filter.getValue());
        }
        return String.join(" AND ", parts);
    }

    /** "field [ASC|DESC], ..." with each field quoted */
    private static String orderClause(String orderBy) {
        List<String> parts = new ArrayList<>();
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split("\\s+");
            // A second word of DESC in any case gives DESC, anything else gives ASC, and later
            // words are ignored: "age desc, name" becomes "age" DESC, "name" ASC.
            String direction = words.length > 1 && words[1].equalsIgnoreCase("DESC") ? " DESC" : " ASC";
            parts.add(quote(words[0]) + direction);
        }
        return String.join(", ", parts);
    }

    private static ContentValues indexValues(String json, List<String> fields) {
        ContentValues values = new ContentValues();
        JSONObject doc;
        try {
            doc = new JSONObject(json);
        } catch (JSONException e) {
            doc = new JSONObject();
        }
        for (String field : fields) {
            if (ROW_COLUMNS.contains(field)) continue;
            Object v = doc.opt(field);
            // A missing field and an explicit JSON null both store SQL NULL.
            if (v == null || v == JSONObject.NULL) {
                values.putNull(field);
            } else {
                // {"age":5,"active":true} stores "5" and "true"; nested objects and arrays are
                // stored as their JSON text.
                values.put(field, String.valueOf(v));
            }
        }
        return values;
    }

    private static List<String> fromJsonArray(String json) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static String table(String collection) {
        // The c_ prefix means no collection name maps onto _collections: "users" becomes "c_users"
        // in double quotes.
        return quote("c_" + collection);
    }

    private static String quote(String identifier) {
        // Doubles any embedded quote, as SQL identifiers require: a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
