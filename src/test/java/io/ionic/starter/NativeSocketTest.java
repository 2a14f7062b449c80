/*
 * Runs the app through Host against a CallServer and checks the NativeSocket plugin end to end:
 * start and stop, keep-alive headers, ping answers, events to the web layer, storing a call in the
 * background with a notification or an opened activity, and reconnection. Before each test the
 * pending event is cleared, a pendingEvent listener is added and the service is started, waiting
 * for the upgrade request and the first KEEP_ALIVE. After each test the service is stopped and the
 * server shut down. Tests wait either with await, which pumps between checks, or with runFor,
 * which also advances the clock.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import callserver.CallServer;

import io.ionic.starter.example.Host;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class NativeSocketTest {
    private CallServer server;
    private Host host;
    private JSONObject keepAlive;

    @Before
    public void connect() throws Exception {
        server = new CallServer(0);
        host = new Host();
        // Clears any event stored before this test, so getPendingEvent sees only what the test
        // causes.
        host.call("NativeSocket", "clearPendingEvent", "{}");
        // Registers a pendingEvent listener, so the plugin's notifyListeners messages reach toWeb,
        // where Host.events picks them out by methodName.
        host.call("NativeSocket", "addListener", "{eventName:'pendingEvent'}");
        // start resolves at once, so the test then waits for the upgrade request with the device
        // id in its query and for the first KEEP_ALIVE, and every test begins with a connected
        // socket.
        assertTrue(start(server.url(), "dev1").getJSONObject("data").getBoolean("success"));
        assertEquals("/socket?deviceid=dev1", server.takeRequestPath(10));
        keepAlive = server.take("KEEP_ALIVE");
    }

    @After
    public void shutdown() throws Exception {
        // Stops the service before the server goes away.
        host.call("NativeSocket", "stop", "{}");
        server.shutdown();
    }

    private JSONObject start(String url, String deviceId) throws Exception {
        // The optional pingIntervalMs and maxRetry are set, so both hasOption branches of the
        // plugin's start are taken.
        return host.call("NativeSocket", "start", new JSONObject().put("wsUrl", url)
                .put("deviceId", deviceId).put("loginToken", "tok").put("appVersion", "1.2").put("pingIntervalMs", 300).put("maxRetry", 2).toString());
    }

    /** A server that answers the app's close frame a second late, or drops the connection instead */
    private static MockWebServer closingServer(boolean drop) throws IOException {
        MockWebServer closing = new MockWebServer();
        closing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // In the slow case, onClosing waits a second before answering the close, so the
                // old socket finishes closing after a new start has connected. In the drop case,
                // cancel fails the socket instead of closing it.
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        if (drop) {
                            socket.cancel();
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {}
                        socket.close(code, reason);
                    }
                });
            }
        });
        // Port 0 lets the system pick a free port on loopback.
        closing.start(InetAddress.getLoopbackAddress(), 0);
        return closing;
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds, pumping each time so
        // work posted to the main thread runs. On timeout it returns quietly and leaves the
        // assertions after it to fail.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            host.pump();
        }
    }

    private JSONObject awaitEvent(String type) throws Exception {
        // events() builds a new list on each call, so this snapshot keeps the old size. With 2
        // events before, the method waits for a third and returns the one at index 2.
        List<JSONObject> events = host.events();
        await(() -> events.size() < host.events().size());
        JSONObject event = host.events().get(events.size());
        assertEquals(type, event.getString("type"));
        return event;
    }

    private static String callNow() {
        // The same text is sent and compared with the payload, because the event carries the whole
        // frame as its payload.
        return "{\"type\":\"CALL_NOW\",\"payload\":{\"phoneNumber\":\"555\"}}";
    }

    @Test
    public void startsStopsAndSendsKeepAliveWithHeaders() throws Exception {
        JSONObject headers = keepAlive.getJSONObject("headers");
        assertEquals("MOBILE", headers.getString("deviceType"));
        assertEquals("dev1", headers.getString("deviceid"));
        assertEquals("tok", headers.getString("loginToken"));
        assertEquals("1.2", headers.getString("appVersion"));
        assertNotNull(host.service(NativeSocketService.class));

        assertTrue(host.call("NativeSocket", "stop", "{}").getJSONObject("data").getBoolean("success"));
        // 1000 is the WebSocket normal-closure code; after it the service must no longer be
        // running in Host.
        assertEquals(Integer.valueOf(1000), server.closes.poll(10, TimeUnit.SECONDS));
        assertNull(host.service(NativeSocketService.class));
    }

    @Test
    public void answersPingsAndHandsOtherTypesToTheWebLayer() throws Exception {
        server.send("{\"type\":\"PING_WEB\"}");
        assertNotNull(server.take("PING_RESPONSE_WEB"));
        // Host starts the app in the foreground, so the mobile ping answer must report
        // isForeground true.
        server.send("{\"type\":\"PING_MOBILE\",\"payload\":{\"isForeground\":true}}");
        assertTrue(server.take("PING_RESPONSE_MOBILE").getJSONObject("payload").getBoolean("isForeground"));

        String other = "{\"type\":\"CALL_ENDED\",\"payload\":{\"id\":7}}";
        server.send(other);
        // A type that is not a ping reaches the web layer, with the frame text as its payload.
        assertEquals(other, awaitEvent("CALL_ENDED").getString("payload"));
    }

    @Test
    public void callNowInTheForegroundGoesToTheWebLayer() throws Exception {
        server.send(callNow());
        assertEquals(callNow(), awaitEvent("CALL_NOW").getString("payload"));
        // In the foreground the call goes straight to the web layer, so nothing is stored.
        assertFalse(host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data").has("type"));
    }

    @Test
    public void callNowInTheBackgroundIsStoredAndNotified() throws Exception {
        // Marks the process as a foreground-service process and stops MainActivity.
        host.setForeground(false);
        server.send(callNow());
        await(() -> !host.notifications().stream().filter(n -> n.getChannelId().equals("call_channel")).findFirst().isEmpty());
        JSONObject pending = host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data");
        assertEquals("CALL_NOW", pending.getString("type"));
        assertEquals(callNow(), pending.getString("payload"));
        Notification call = host.notifications().stream().filter(n -> n.getChannelId().equals("call_channel")).findFirst().get();
        assertEquals("Incoming Call Request", String.valueOf(call.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Tap to call 555", String.valueOf(call.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Open & Call", call.actions[0].title);
        // Without overlay permission the call only posts a notification and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        host.call("NativeSocket", "clearPendingEvent", "{}");
        assertFalse(host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data").has("type"));
    }

    @Test
    public void callNowInTheBackgroundWithOverlayPermissionOpensTheApp() throws Exception {
        // With overlay permission the call opens MainActivity with action and phoneNumber extras,
        // and the event is still stored.
        ShadowSettings.setCanDrawOverlays(true);
        host.setForeground(false);
        server.send(callNow());
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("CALL_NOW", NativeSocketService.getPendingEventType());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("CALL_NOW", opened.getStringExtra("action"));
        assertEquals("555", opened.getStringExtra("phoneNumber"));
    }

    @Test
    public void reconnectsAfterTheServerClosesTheSocket() throws Exception {
        server.close();
        // Advances the clock 5 seconds in 50 ms steps; takeRequestPath(0) then checks for a new
        // upgrade request without waiting.
        host.runFor(5000);
        assertEquals("/socket?deviceid=dev1", server.takeRequestPath(0));
    }

    @Test
    public void reconnectsAfterMissedAcknowledgements() throws Exception {
        host.runFor(1000);
        // One second of keep-alives must bring no new connection.
        assertNull(server.takeRequestPath(0));
        server.take("KEEP_ALIVE");
        server.send("{\"type\":\"KEEP_ALIVE_ACK\",\"payload\":{\"timestamp\":0}}");
        host.runFor(5000);
        assertEquals("/socket?deviceid=dev1", server.takeRequestPath(0));
    }

    @Test
    public void anOldSocketsLateCloseOrFailureReconnectsNothing() throws Exception {
        MockWebServer slow = closingServer(false);
        // The first socket goes to the slow server, then a second start moves the service to the
        // main server.
        start(slow.url("/socket").toString(), "dev2");
        assertNotNull(slow.takeRequest(10, TimeUnit.SECONDS));
        start(server.url(), "dev1");
        assertEquals("/socket?deviceid=dev1", server.takeRequestPath(10));
        host.runFor(5000);
        // The slow server's late close, which arrives after the switch, must not open another
        // connection.
        assertNull(server.takeRequestPath(0));
        slow.shutdown();

        MockWebServer dropping = closingServer(true);
        start(dropping.url("/socket").toString(), "dev3");
        assertNotNull(dropping.takeRequest(10, TimeUnit.SECONDS));
        // Stops while connected to the dropping server; the cancelled socket must bring no retry,
        // so that server sees exactly one request.
        host.call("NativeSocket", "stop", "{}");
        host.runFor(5000);
        assertEquals(1, dropping.getRequestCount());
        dropping.shutdown();
    }
}
