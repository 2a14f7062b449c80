/*
 * Bridges JavaScript calls from a Capacitor app to a store of string values kept under keys inside
 * named collections. Each plugin method reads its arguments from the PluginCall and rejects the
 * call when a required one is missing. It then forwards the rest to the storage object returned by
 * getDb() and resolves with a small result object. Any exception from storage is logged and turned
 * into a rejection carrying its message. Row-returning reads share resolveWithItems to shape their
 * results, and filter objects pass through jsObjectToMap before reaching storage; the plugin keeps
 * no state of its own between calls.
 */
package io.ionic.starter;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeStoragePlugin
 * Capacitor plugin that exposes GenericSQLiteStorage to the JS/TS side.
 */
@CapacitorPlugin(name = "NativeStorage")
public class NativeStoragePlugin extends Plugin {

    private static final String TAG = "NativeStoragePlugin";

    /**
     * Looks the storage object up through getInstance with the plugin's Context on every call
     * rather than holding it in a field, so each method works with whatever instance that factory
     * returns at that moment.
     */
    private GenericSQLiteStorage getDb() {
        return GenericSQLiteStorage.getInstance(getContext());
    }

    // ------------------------------------------------------------------
    // Collection / Schema
    // ------------------------------------------------------------------

    /**
     * defineCollection(collection, indexes[])
     */
    @PluginMethod
    public void defineCollection(PluginCall call) {
        String collection = call.getString("collection");
        JSArray indexesArray = call.getArray("indexes");

        // Only presence is checked: an empty indexes array passes and is forwarded to storage as
        // an empty list.
        if (collection == null || indexesArray == null) {
            call.reject("collection and indexes are required");
            return;
        }
        try {
            List<String> indexes = new ArrayList<>();
            // Copies the JS array into a plain list of strings, keeping the caller's order.
            for (int i = 0; i < indexesArray.length(); i++) {
                indexes.add(indexesArray.getString(i));
            }
            getDb().defineCollection(collection, indexes);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "defineCollection failed", e);
            // String concatenation turns a null exception message into the text "null", so the
            // rejection still carries the method name.
            call.reject("defineCollection failed: " + e.getMessage());
        }
    }

    /**
     * getCollectionSchema(collection)
     */
    @PluginMethod
    public void getCollectionSchema(PluginCall call) {
        String collection = call.getString("collection");
        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            // Resolves with { indexes: [...] } in the order storage returns them; an empty list
            // from storage yields an empty array.
            List<String> indexes = getDb().getCollectionIndexes(collection);
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            for (String idx : indexes) arr.put(idx);
            ret.put("indexes", arr);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getCollectionSchema failed", e);
            call.reject("getCollectionSchema failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // CRUD
    // ------------------------------------------------------------------

    /**
     * save(collection, key, value)
     */
    @PluginMethod
    public void save(PluginCall call) {
        String collection = call.getString("collection");
        String key = call.getString("key");
        String value = call.getString("value");

        // Only presence is checked, so an empty string is accepted for any of the three; value is
        // read with getString, so callers pass data that is already serialized to text.
        if (collection == null || key == null || value == null) {
            call.reject("collection, key, and value are required");
            return;
        }
        try {
            getDb().save(collection, key, value);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "save failed", e);
            call.reject("save failed: " + e.getMessage());
        }
    }

    /**
     * get(collection, key)
     * Returns: { found: bool, value: string | null }
     */
    @PluginMethod
    public void get(PluginCall call) {
        String collection = call.getString("collection");
        String key = call.getString("key");

        if (collection == null || key == null) {
            call.reject("collection and key are required");
            return;
        }
        try {
            String value = getDb().get(collection, key);
            JSObject ret = new JSObject();
            // Storage signals a missing key by returning null, and found exposes that as a boolean
            // next to value.
            ret.put("found", value != null);
            ret.put("value", value);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "get failed", e);
            call.reject("get failed: " + e.getMessage());
        }
    }

    /**
     * getWithMetadata(collection, key)
     * Returns id, data, createdAt, updatedAt
     */
    @PluginMethod
    public void getWithMetadata(PluginCall call) {
        String collection = call.getString("collection");
        String key = call.getString("key");

        if (collection == null || key == null) {
            call.reject("collection and key are required");
            return;
        }
        try {
            JSONObject row = getDb().getWithMetadata(collection, key);
            JSObject ret = new JSObject();
            // Missing columns fall back to org.json defaults: optString gives an empty string and
            // optLong gives 0. When no row exists, only found:false is returned, with none of the
            // other fields.
            if (row != null) {
                ret.put("found", true);
                ret.put("id", row.optString("id"));
                ret.put("data", row.optString("data"));
                ret.put("createdAt", row.optLong("createdAt"));
                ret.put("updatedAt", row.optLong("updatedAt"));
            } else {
                ret.put("found", false);
            }
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getWithMetadata failed", e);
            call.reject("getWithMetadata failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Bulk reads
    // ------------------------------------------------------------------

    /**
     * getAll(collection, limit?)
     */
    @PluginMethod
    public void getAll(PluginCall call) {
        String collection = call.getString("collection");
        // An omitted limit is forwarded to storage as -1.
        Integer limit = call.getInt("limit", -1);

        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            JSONArray rows = getDb().getAll(collection, limit);
            // Storage rows are reshaped into the shared { items, count } result rather than
            // returned as raw JSON.
            resolveWithItems(call, rows);
        } catch (Exception e) {
            Log.e(TAG, "getAll failed", e);
            call.reject("getAll failed: " + e.getMessage());
        }
    }

    /**
     * getAllWithMetadata(collection, limit?)
     */
    @PluginMethod
    public void getAllWithMetadata(PluginCall call) {
        // Same as getAll—metadata is always included
        getAll(call);
    }

    // ------------------------------------------------------------------
    // Delete
    // ------------------------------------------------------------------

    /** delete(collection, key) */
    @PluginMethod
    public void delete(PluginCall call) {
        String collection = call.getString("collection");
        String key = call.getString("key");

        if (collection == null || key == null) {
            call.reject("collection and key are required");
            return;
        }
        try {
            // Resolves success:true whenever storage returns without throwing; the result does not
            // say whether the key existed beforehand.
            getDb().delete(collection, key);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "delete failed", e);
            call.reject("delete failed: " + e.getMessage());
        }
    }

    /** clearCollection(collection) */
    @PluginMethod
    public void clearCollection(PluginCall call) {
        String collection = call.getString("collection");
        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            getDb().clearCollection(collection);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "clearCollection failed", e);
            call.reject("clearCollection failed: " + e.getMessage());
        }
    }

    /** clearAll() */
    @PluginMethod
    public void clearAll(PluginCall call) {
        // Takes no arguments, so there is no validation step before storage is called.
        try {
            getDb().clearAll();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "clearAll failed", e);
            call.reject("clearAll failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Query
    // ------------------------------------------------------------------

    /**
     * query(collection, filters?, orderBy?, limit?, offset?)
     * filters is a plain JS object of field:value pairs.
     */
    @PluginMethod
    public void query(PluginCall call) {
        String collection = call.getString("collection");
        JSObject filtersObj = call.getObject("filters");
        String orderBy = call.getString("orderBy");
        // Every argument but collection is optional. Filters defaults to null, which jsObjectToMap
        // turns into an empty map; orderBy defaults to null, limit to -1 and offset to 0.
        Integer limit = call.getInt("limit", -1);
        Integer offset = call.getInt("offset", 0);

        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            // Filter values become text before storage sees them; for example {status: 'open',
            // priority: 2} becomes {status=open, priority=2}.
            Map<String, String> filters = jsObjectToMap(filtersObj);
            JSONArray rows = getDb().query(collection, filters, orderBy, limit, offset);
            resolveWithItems(call, rows);
        } catch (Exception e) {
            Log.e(TAG, "query failed", e);
            call.reject("query failed: " + e.getMessage());
        }
    }

    /**
     * queryNumeric(collection, field, operator, value, filters?, orderBy?, limit?, offset?)
     */
    @PluginMethod
    public void queryNumeric(PluginCall call) {
        String collection = call.getString("collection");
        String field = call.getString("field");
        String operator = call.getString("operator");
        // A required argument. Any JS number is taken, a fractional one cut to its whole part; a
        // missing value is rejected by the check below.
        Long value = call.getData().opt("value") instanceof Number ? ((Number) call.getData().opt("value")).longValue() : null;
        JSObject filtersObj = call.getObject("filters");
        String orderBy = call.getString("orderBy");
        Integer limit = call.getInt("limit", -1);
        Integer offset = call.getInt("offset", 0);

        // Value is also null when the caller sends a non-number such as the string "5", so that
        // case is rejected here too.
        if (collection == null || field == null || operator == null || value == null) {
            call.reject("collection, field, operator, and value are required");
            return;
        }
        // The pattern admits exactly six operators: <, <=, >, >=, = and !=. Inputs such as "==",
        // "=<" or "< " are rejected before storage is touched.
        if (!operator.matches("^(<=?|>=?|=|!=)$")) {
            call.reject("Invalid operator. Use: <, >, <=, >=, =, !=");
            return;
        }
        try {
            // The equality filters are converted the same way as in query and go to storage
            // together with the numeric comparison.
            Map<String, String> filters = jsObjectToMap(filtersObj);
            JSONArray rows = getDb().queryNumeric(
                    collection, field, operator, value, filters, orderBy, limit, offset);
            resolveWithItems(call, rows);
        } catch (Exception e) {
            Log.e(TAG, "queryNumeric failed", e);
            call.reject("queryNumeric failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Utility
    // ------------------------------------------------------------------

    /** exists(collection, key) */
    @PluginMethod
    public void exists(PluginCall call) {
        String collection = call.getString("collection");
        String key = call.getString("key");
        if (collection == null || key == null) {
            call.reject("collection and key are required");
            return;
        }
        try {
            // Resolves with { exists: true|false }; no row data is returned.
            boolean found = getDb().exists(collection, key);
            JSObject ret = new JSObject();
            ret.put("exists", found);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "exists failed", e);
            call.reject("exists failed: " + e.getMessage());
        }
    }

    /** count(collection, filters?) */
    @PluginMethod
    public void count(PluginCall call) {
        String collection = call.getString("collection");
        JSObject filtersObj = call.getObject("filters");
        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            int total;
            // An absent filters object and an empty {} both take the unfiltered count path; only a
            // non-empty object goes through countWithFilters.
            if (filtersObj != null && filtersObj.length() > 0) {
                Map<String, String> filters = jsObjectToMap(filtersObj);
                total = getDb().countWithFilters(collection, filters);
            } else {
                total = getDb().count(collection);
            }
            JSObject ret = new JSObject();
            ret.put("count", total);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "count failed", e);
            call.reject("count failed: " + e.getMessage());
        }
    }

    /** getCollections() */
    @PluginMethod
    public void getCollections(PluginCall call) {
        try {
            List<String> names = getDb().getCollections();
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            // Resolves with { collections: [...] }, an empty array when storage reports none.
            for (String n : names) arr.put(n);
            ret.put("collections", arr);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getCollections failed", e);
            call.reject("getCollections failed: " + e.getMessage());
        }
    }

    /** getKeys(collection) */
    @PluginMethod
    public void getKeys(PluginCall call) {
        String collection = call.getString("collection");
        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            List<String> keys = getDb().getKeys(collection);
            JSObject ret = new JSObject();
            JSArray arr = new JSArray();
            // Keys are returned in the order storage lists them, inside { keys: [...] }.
            for (String k : keys) arr.put(k);
            ret.put("keys", arr);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getKeys failed", e);
            call.reject("getKeys failed: " + e.getMessage());
        }
    }

    /** dropCollection(collection) */
    @PluginMethod
    public void dropCollection(PluginCall call) {
        String collection = call.getString("collection");
        if (collection == null) {
            call.reject("collection is required");
            return;
        }
        try {
            // Like the other write methods, this reports only success:true and gives no sign of
            // whether the collection existed.
            getDb().dropCollection(collection);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "dropCollection failed", e);
            call.reject("dropCollection failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void resolveWithItems(PluginCall call, JSONArray rows) throws JSONException {
        // Reshapes each storage row into {id, data, createdAt, updatedAt}, using optString/optLong
        // defaults for missing fields, then resolves with { items, count }. Count is the number of
        // rows returned, not the total stored: with limit 10 over 25 records it is 10. A row that
        // is not a JSON object makes getJSONObject throw, and the caller's catch block turns that
        // into a rejection.
        JSObject ret = new JSObject();
        JSArray items = new JSArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSObject item = new JSObject();
            item.put("id", row.optString("id"));
            item.put("data", row.optString("data"));
            item.put("createdAt", row.optLong("createdAt"));
            item.put("updatedAt", row.optLong("updatedAt"));
            items.put(item);
        }
        ret.put("items", items);
        ret.put("count", rows.length());
        call.resolve(ret);
    }

    /**
     * Flattens a filters object into string pairs with String.valueOf, so 2 becomes "2", true
     * becomes "true" and a nested object becomes its JSON text. A null input gives an empty map,
     * which is how the optional filters argument is handled. The result is a HashMap, so key order
     * is not kept.
     */
    private Map<String, String> jsObjectToMap(JSObject jsObj) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (jsObj == null) return map;
        Iterator<String> it = jsObj.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = jsObj.get(k);
            map.put(k, String.valueOf(v));
        }
        return map;
    }
}
