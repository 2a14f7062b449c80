// Stand-in for the call server, which is not in this repository (see the class comment and README).
package callserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call server stand-in, not the real call server (which is not in this repository): built on okhttp's
 * mockwebserver, it accepts the app's WebSocket on a loopback port, prints each message it receives,
 * answers KEEP_ALIVE with KEEP_ALIVE_ACK carrying a timestamp, and sends each line typed at it to the
 * app. Run: CallServer &lt;port&gt;. Tests use it in the same process.
 */
public class CallServer {
    private final MockWebServer server = new MockWebServer();
    /** Every message received from the app, in order */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /** The close code of each of the app's sockets that closed */
    public final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    private volatile WebSocket socket;

    public CallServer(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        socket = webSocket;
                        System.out.println("app connected: " + request.getPath());
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        System.out.println("<- " + text);
                        try {
                            JSONObject message = new JSONObject(text);
                            if ("KEEP_ALIVE".equals(message.optString("type"))) {
                                send(new JSONObject().put("type", "KEEP_ALIVE_ACK")
                                        .put("payload", new JSONObject().put("timestamp", System.currentTimeMillis())).toString());
                            }
                            received.add(message);
                        } catch (JSONException e) {
                            System.out.println("not JSON: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        System.out.println("app closed: " + code + " " + reason);
                        closes.add(code);
                        webSocket.close(code, reason);
                    }
                });
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public String url() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/socket";
    }

    /** The next WebSocket request's path, such as /socket?deviceid=..., waiting at most the given seconds */
    public String takeRequestPath(int seconds) throws InterruptedException {
        RecordedRequest request = server.takeRequest(seconds, TimeUnit.SECONDS);
        return request != null ? request.getPath() : null;
    }

    /** The next received message of the given type, skipping others; null after 10 s */
    public JSONObject take(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (JSONObject m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.equals(m.optString("type"))) return m;
        }
        return null;
    }

    public void send(String text) {
        System.out.println("-> " + text);
        socket.send(text);
    }

    /** Closes the app's socket from the server's side */
    public void close() {
        socket.close(1000, "server closed");
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws IOException {
        CallServer server = new CallServer(Integer.parseInt(args[0]));
        System.out.println("call server stand-in at " + server.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (server.socket == null) System.out.println("no app connected");
            else server.send(line);
        }
        server.shutdown();
    }
}
