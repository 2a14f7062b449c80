/*
 * Launches the app through Host under Robolectric and checks that the bridge has all three
 * plugins. It then posts a NativeStorage getCollections call the way the web layer does and
 * expects a successful answer with no collections.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.ionic.starter.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsPluginsCallableFromTheWebLayer() throws Exception {
        Host host = new Host();
        for (String plugin : new String[]{"NativeStorage", "TaskChecker", "NativeSocket"}) {
            assertTrue(plugin, host.bridge.getPlugin(plugin) != null);
        }
        JSONObject answer = host.call("NativeStorage", "getCollections", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("collections").length());
    }
}
