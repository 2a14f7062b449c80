/*
 * Exercises the NativeStorage plugin end to end under Robolectric. Each test sends a method name
 * and a lenient JSON options string through Host, then reads the reply's success flag and data
 * object. Every test starts from the collection tasks, indexed on type, done and due, holding
 * three documents: a (CALL, not done, due 300), b (NOTE, done, due 100) and c (CALL, not done, due
 * 200). The last test reads through GenericSQLiteStorage directly, and its count includes
 * documents saved through the plugin, so both see one store.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.ionic.starter.example.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeStoragePluginTest {
    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
        call("defineCollection", "{collection:'tasks',indexes:['type','done','due']}");
        save("a", "{type:'CALL',done:false,due:300}");
        save("b", "{type:'NOTE',done:true,due:100}");
        save("c", "{type:'CALL',done:false,due:200}");
    }

    /**
     * Returns the whole reply, error included, so tests of failing calls can read it without the
     * success assertion in call.
     */
    private JSONObject answer(String method, String options) throws Exception {
        return host.call("NativeStorage", method, options);
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = answer(method, options);
        // The reply itself is the assertion message, so a failure shows the plugin's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private void save(String key, String doc) throws Exception {
        // The value goes in as a JSON string, not a nested object; parsing doc first turns its
        // single-quoted form into strict JSON.
        call("save", new JSONObject().put("collection", "tasks").put("key", key)
                .put("value", new JSONObject(doc).toString()).toString());
    }

    /**
     * Joins the one-letter ids in reply order, so "acb" means a, then c, then b, and checks that
     * count agrees with the number of items.
     */
    private static String ids(JSONObject data) throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) ids.append(items.getJSONObject(i).getString("id"));
        assertEquals(items.length(), data.getInt("count"));
        return ids.toString();
    }

    @Test
    public void definesACollectionAndReadsItsSchemaBack() throws Exception {
        assertEquals("[\"type\",\"done\",\"due\"]", call("getCollectionSchema", "{collection:'tasks'}").getJSONArray("indexes").toString());
        // Redefining merges indexes: due is already present and is not repeated, while phone is
        // appended after the existing three.
        call("defineCollection", "{collection:'tasks',indexes:['due','phone']}");
        assertEquals("[\"type\",\"done\",\"due\",\"phone\"]", call("getCollectionSchema", "{collection:'tasks'}").getJSONArray("indexes").toString());
        // Documents saved before the redefinition still match: the CALL ones are a (300) and c
        // (200), so due DESC gives ac.
        assertEquals("ac", ids(call("query", "{collection:'tasks',filters:{type:'CALL'},orderBy:'due DESC'}")));
    }

    @Test
    public void savesGetsAndDeletesADocumentWithItsTimes() throws Exception {
        JSONObject first = call("getWithMetadata", "{collection:'tasks',key:'a'}");
        assertEquals(300, new JSONObject(call("get", "{collection:'tasks',key:'a'}").getString("value")).getInt("due"));
        assertTrue(first.getLong("createdAt") > 0);
        // Waits so the overwrite gets a later clock reading than the first save, letting updatedAt
        // be strictly greater.
        Thread.sleep(5);
        save("a", "{type:'CALL',done:true,due:400}");
        JSONObject second = call("getWithMetadata", "{collection:'tasks',key:'a'}");
        // Overwriting a key keeps its createdAt and moves only updatedAt.
        assertEquals(first.getLong("createdAt"), second.getLong("createdAt"));
        assertTrue(second.getLong("updatedAt") > first.getLong("updatedAt"));
        assertEquals(400, new JSONObject(second.getString("data")).getInt("due"));

        assertTrue(call("exists", "{collection:'tasks',key:'a'}").getBoolean("exists"));
        call("delete", "{collection:'tasks',key:'a'}");
        assertFalse(call("exists", "{collection:'tasks',key:'a'}").getBoolean("exists"));
        // A missing key is still a successful reply, with found false rather than an error.
        assertFalse(call("get", "{collection:'tasks',key:'a'}").getBoolean("found"));
        assertFalse(call("getWithMetadata", "{collection:'tasks',key:'a'}").getBoolean("found"));
        assertEquals("bc", ids(call("getAll", "{collection:'tasks'}")));
    }

    @Test
    public void getsAllDocumentsWithTheLimitHonoured() throws Exception {
        assertEquals("abc", ids(call("getAll", "{collection:'tasks'}")));
        // limit 2 keeps the first two of a, b, c.
        assertEquals("ab", ids(call("getAllWithMetadata", "{collection:'tasks',limit:2}")));
        // An unknown collection answers with no items and count 0 instead of failing.
        assertEquals("", ids(call("getAll", "{collection:'none'}")));
    }

    @Test
    public void queriesWithFiltersOrderLimitAndOffset() throws Exception {
        // CALL and not done leaves a (300) and c (200); a plain due sorts ascending, giving ca.
        assertEquals("ca", ids(call("query", "{collection:'tasks',filters:{type:'CALL',done:false},orderBy:'due'}")));
        // Not done in ascending order is c, a; offset 1 skips c and limit 1 keeps a.
        assertEquals("a", ids(call("query", "{collection:'tasks',filters:{done:false},orderBy:'due ASC',limit:1,offset:1}")));
        // Filter values match stored numbers and booleans by value.
        assertEquals("b", ids(call("query", "{collection:'tasks',filters:{due:100}}")));
        assertEquals("b", ids(call("query", "{collection:'tasks',filters:{done:true}}")));
        assertEquals("acb", ids(call("query", "{collection:'tasks',orderBy:'due DESC'}")));
    }

    @Test
    public void queriesAFieldAsANumber() throws Exception {
        save("d", "{type:'CALL',done:false,due:1000}");
        // At least 300 matches a (300) and d (1000); the result shows due compared as a number,
        // since as text 1000 would sort before 300.
        assertEquals("da", ids(call("queryNumeric", "{collection:'tasks',field:'due',operator:'>=',value:300,orderBy:'due DESC'}")));
        // Below 300 are b and c, and the CALL filter drops the NOTE b.
        assertEquals("c", ids(call("queryNumeric", "{collection:'tasks',field:'due',operator:'<',value:300,filters:{type:'CALL'}}")));
        // Other than 200, ascending, is b (100), a (300), d (1000); offset 1 and limit 1 leave a.
        assertEquals("a", ids(call("queryNumeric", "{collection:'tasks',field:'due',operator:'!=',value:200,orderBy:'due',limit:1,offset:1}")));
        // == is not among the accepted operators, so the reply fails with this message.
        assertEquals("Invalid operator. Use: <, >, <=, >=, =, !=",
                answer("queryNumeric", "{collection:'tasks',field:'due',operator:'==',value:1}").getJSONObject("error").getString("message"));
    }

    @Test
    public void countsAndListsCollectionsAndKeys() throws Exception {
        assertEquals(3, call("count", "{collection:'tasks'}").getInt("count"));
        assertEquals(2, call("count", "{collection:'tasks',filters:{type:'CALL'}}").getInt("count"));
        call("defineCollection", "{collection:'notes',indexes:[]}");
        // Collections are listed in the order they were defined.
        assertEquals("[\"tasks\",\"notes\"]", call("getCollections", "{}").getJSONArray("collections").toString());
        assertEquals("[\"a\",\"b\",\"c\"]", call("getKeys", "{collection:'tasks'}").getJSONArray("keys").toString());
    }

    @Test
    public void clearsAndDropsCollections() throws Exception {
        // notes is saved into without any defineCollection call.
        call("save", "{collection:'notes',key:'n',value:'{}'}");
        call("clearCollection", "{collection:'tasks'}");
        assertEquals(0, call("count", "{collection:'tasks'}").getInt("count"));
        // Clearing one collection leaves the other collections' documents alone.
        assertEquals(1, call("count", "{collection:'notes'}").getInt("count"));
        save("a", "{type:'CALL'}");
        call("clearAll", "{}");
        assertEquals(0, call("count", "{collection:'tasks'}").getInt("count") + call("count", "{collection:'notes'}").getInt("count"));
        call("dropCollection", "{collection:'tasks'}");
        // notes stays listed although clearAll emptied it, so clearing keeps collections while
        // dropping removes them.
        assertEquals("[\"notes\"]", call("getCollections", "{}").getJSONArray("collections").toString());
        // The schema of a dropped collection reads back as an empty index list, not an error.
        assertEquals("[]", call("getCollectionSchema", "{collection:'tasks'}").getJSONArray("indexes").toString());
    }

    @Test
    public void rejectsAMissingArgument() throws Exception {
        JSONObject answer = answer("save", "{collection:'tasks',key:'x'}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("collection, key, and value are required", answer.getJSONObject("error").getString("message"));
        // The rejected save stored nothing under x.
        assertFalse(call("exists", "{collection:'tasks',key:'x'}").getBoolean("exists"));
    }

    @Test
    public void findsDueIncompleteTasksAsTheTaskCheckerAsks() throws Exception {
        GenericSQLiteStorage storage = GenericSQLiteStorage.getInstance(RuntimeEnvironment.getApplication());
        storage.defineCollection("tasks", List.of("type", "done", "due"));
        save("d", "{type:'CALL',done:false,due:1000}");
        save("e", "{type:'CALL',done:false,due:250}");
        Map<String, String> conditions = new HashMap<>();
        conditions.put("done", "false");
        // The conditions map holds strings, and the string false matches the stored boolean false;
        // the extra clause binds 250 to its placeholder. Not done and due at most 250 leaves c
        // (200) and e (250), while a (300) and d (1000) are too late and b is done.
        JSONArray due = storage.query("tasks", conditions, "due <= ?", new String[]{"250"}, "due ASC", 10);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < due.length(); i++) ids.add(due.getJSONObject(i).getString("id"));
        assertEquals(List.of("c", "e"), ids);
        // count takes no conditions and returns every document: three from launch plus d and e.
        assertEquals(5, storage.count("tasks"));
    }
}
