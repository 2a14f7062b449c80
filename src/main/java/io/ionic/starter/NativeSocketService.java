/*
 * Keeps one OkHttp websocket open from a foreground service, using the URL, device id and login
 * token from the start intent, with the device id added as a query parameter. Incoming JSON frames
 * are routed by their "type" field: keep-alive and ping types are answered or recorded here,
 * CALL_NOW goes to the plugin or is stored and surfaced as an activity launch or a full-screen
 * notification, and any other type goes to NativeSocketPlugin. A single-thread scheduler sends
 * KEEP_ALIVE every pingIntervalMs and forces a reconnect when nothing has confirmed liveness for
 * pingIntervalMs * maxRetry. Closes and failures post a reconnect to the main looper 3 seconds
 * later. The volatile flags are shared by the OkHttp callback thread, the scheduler thread and the
 * main looper, and activeListener marks which socket's callbacks may change them.
 */
package io.ionic.starter;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that maintains the websocket connection and forwards
 * messages to the WebView layer while the app is in the background.
 */
public class NativeSocketService extends Service {

    private static final String TAG = "NativeSocketService";
    private static final String CHANNEL_ID = "native_socket_channel";
    private static final String CALL_CHANNEL_ID = "call_channel";
    /**
     * The foreground notification and every updateNotification call use this id, so each status
     * text replaces the previous one; call notifications use a separate literal id.
     */
    private static final int NOTIFICATION_ID = 1227;

    /**
     * Only ACTION_STOP is compared in onStartCommand; any other non-null intent, including one
     * carrying ACTION_START, goes down the connect path.
     */
    public static final String ACTION_STOP = "io.ionic.starter.NativeSocketService.STOP";
    public static final String ACTION_START = "io.ionic.starter.NativeSocketService.START";

    /**
     * These extras are read in onStartCommand; the ping interval and retry count fall back to the
     * current field values when the extra is absent.
     */
    public static final String EXTRA_WS_URL = "WS_URL";
    public static final String EXTRA_DEVICE_ID = "DEVICE_ID";
    public static final String EXTRA_LOGIN_TOKEN = "LOGIN_TOKEN";
    public static final String EXTRA_APP_VERSION = "APP_VERSION";
    public static final String EXTRA_PING_INTERVAL_MS = "PING_INTERVAL_MS";
    public static final String EXTRA_MAX_RETRY = "MAX_RETRY";

    private OkHttpClient client;
    private WebSocket webSocket;
    private ScheduledExecutorService scheduler;

    private String wsUrl;
    private String deviceId;
    private String loginToken;
    private String appVersion;
    /**
     * pingIntervalMs * maxRetry is the keep-alive deadline checked in sendPing; with these
     * defaults it is 15000 * 3 = 45000 ms.
     */
    private long pingIntervalMs = 15000;
    private int maxRetry = 3;
    /**
     * Set when the socket opens, on KEEP_ALIVE_ACK (from the payload timestamp when present), and
     * on either ping response; sendPing measures the gap from this value.
     */
    private volatile long lastKeepAliveAck = 0;
    private volatile boolean connectionEstablished = false;
    private volatile boolean isConnecting = false;  // Flag to prevent multiple simultaneous connection attempts
    private volatile boolean isReconnecting = false;  // Flag to track if a reconnect is already scheduled
    private volatile boolean isIntentionalDisconnect = false;  // Flag to prevent auto-reconnect on intentional disconnect
    private volatile Runnable pendingReconnectRunnable = null;  // Track pending reconnect so we can cancel it
    private volatile WebSocketListener activeListener;  // Listener of the current socket; others are ignored

    /**
     * Reconnect runnables are posted here, so a scheduled connect() runs on the main thread rather
     * than on the OkHttp or scheduler thread that asked for it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once and reused by every connect(). Its 30-second ping is a websocket protocol
        // frame, separate from the KEEP_ALIVE JSON messages the scheduler sends.
        client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // The channels must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is read and no connection is started; the service keeps
        // whatever state it already has.
        if (intent == null) {
            return START_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            // stopSelf leads to onDestroy, which cancels any queued reconnect, closes the socket
            // and stops the ping scheduler.
            stopSelf();
            return START_NOT_STICKY;
        }

        // appVersion, the ping interval and the retry count are not part of the comparison below,
        // so an intent that changes only these is skipped when a connection exists or is pending.
        String url = intent.getStringExtra(EXTRA_WS_URL);
        String device = intent.getStringExtra(EXTRA_DEVICE_ID);
        String token = intent.getStringExtra(EXTRA_LOGIN_TOKEN);
        String appVer = intent.getStringExtra(EXTRA_APP_VERSION);
        long pingInterval = intent.getLongExtra(EXTRA_PING_INTERVAL_MS, pingIntervalMs);
        int maxRetryVal = intent.getIntExtra(EXTRA_MAX_RETRY, maxRetry);

        // Credentials count as unchanged only if all are present and equal to the current ones
        boolean credentialsChanged = !(url != null && url.equals(wsUrl)
            && device != null && device.equals(deviceId)
            && token != null && token.equals(loginToken));

        // Check if we're already connected AND credentials are the same
        if (!credentialsChanged && (connectionEstablished || isConnecting) && webSocket != null) {
            Log.i(TAG, "Already connected or connecting with same credentials, skipping reconnect. connectionEstablished=" + connectionEstablished + ", isConnecting=" + isConnecting);
            return START_STICKY;
        }

        // Check if connection is already in progress to prevent multiple attempts
        if (!credentialsChanged && (isConnecting || isReconnecting)) {
            // Reached with the same credentials when webSocket is null but a reconnect is queued,
            // for example after a close; the queued connect() reads the same stored fields.
            Log.i(TAG, "Connection already in progress with same credentials, skipping. isConnecting=" + isConnecting + ", isReconnecting=" + isReconnecting);
            return START_STICKY;
        }

        // The fields are overwritten even with nulls; connect() then stops the service if the URL,
        // device id or token is missing.
        wsUrl = url;
        deviceId = device;
        loginToken = token;
        appVersion = appVer;
        pingIntervalMs = pingInterval;
        maxRetry = maxRetryVal;

        // The service becomes foreground before connecting; if connect() finds missing credentials
        // it calls stopSelf right after.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting to socket..."));
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //cancel pending reconnect to prevent reconnect after intentional stop
        cancelPendingReconnect();
        // disconnect() does not stop the scheduler, so stopScheduler has to follow it here.
        disconnect();
        stopScheduler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Precondition: wsUrl, deviceId and loginToken are non-null, or the service stops. A URL
     * without '?' gets "?deviceid=" plus the id, and one that already has a query gets
     * "&deviceid=" instead.
     */
    private void connect() {
        if (wsUrl == null || deviceId == null || loginToken == null) {
            Log.w(TAG, "Missing credentials for websocket; stopping service");
            stopSelf();
            return;
        }

        // Cancel any pending reconnect before creating new connection
        cancelPendingReconnect();

        // Close existing connection before creating new one
        disconnect();

        // Reset flags for new connection
        isReconnecting = false;
        // isIntentionalDisconnect was just set by disconnect() and stays true until the new
        // socket's onOpen clears it. An old scheduler keeps ticking until onOpen restarts it, but
        // sendPing skips while connectionEstablished is false.
        isConnecting = true;

        Log.i(TAG, "Starting WebSocket connection...");
        String connectUrl = wsUrl.contains("?")
                ? wsUrl + "&deviceid=" + deviceId
                : wsUrl + "?deviceid=" + deviceId;

        Request request = new Request.Builder().url(connectUrl).build();
        Log.i(TAG, "Connecting to: " + connectUrl);

        // OkHttp runs these callbacks on its own thread, while reconnects run on the main looper,
        // so the state flags are read and written from both threads, and are volatile.
        webSocket = client.newWebSocket(request, activeListener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                if (this != activeListener) return;  // A replaced or stopped socket
                Log.i(TAG, "WebSocket opened successfully");
                Log.d(TAG, "Response: " + response.toString());
                connectionEstablished = true;
                isConnecting = false;  // Connection attempt completed
                isReconnecting = false;
                isIntentionalDisconnect = false;  // Reset - we are connected now
                // Starting the liveness clock at open time gives the first deadline check a full
                // pingIntervalMs * maxRetry window.
                lastKeepAliveAck = System.currentTimeMillis();
                // The scheduler's first tick comes after pingIntervalMs, so the direct sendPing
                // call sends the first KEEP_ALIVE at once.
                startScheduler();
                sendPing();
                updateNotification("Live and ready to receive calls");
             }

            @Override
            public void onMessage(WebSocket socket, String text) {
                Log.d(TAG, "Message received: " + text);
                handleIncoming(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and go through the same JSON routing as text
                // frames.
                handleIncoming(bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                if (this != activeListener) return;  // A replaced or stopped socket
                Log.w(TAG, "WebSocket closing: code=" + code + ", reason=" + reason + ", intentional=" + isIntentionalDisconnect);
                connectionEstablished = false;
                isConnecting = false;  // Reset - connection attempt ended
                //dont update notification if intentional disconnect - it's a graceful shutdown
                if (!isIntentionalDisconnect) {
                    updateNotification("Socket closing: " + reason);
                }
                // Replying with the peer's code and reason completes the closing handshake, after
                // which onClosed is delivered.
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                if (this != activeListener) return;  // A replaced or stopped socket
                Log.w(TAG, "WebSocket closed: code=" + code + ", reason=" + reason + ", intentional=" + isIntentionalDisconnect);
                connectionEstablished = false;
                isConnecting = false;  // Reset - connection attempt ended

                // Dont schedule reconnect if this was an intentional disconnect
                if (isIntentionalDisconnect) {
                    Log.d(TAG, "Intentional disconnect, not scheduling reconnect");
                    // Clearing the flag here means a later unexpected close of a socket on this
                    // listener schedules a reconnect again.
                    isIntentionalDisconnect = false;
                    return;
                }

                updateNotification("Socket closed");
                scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                if (this != activeListener) return;  // A replaced or stopped socket
                Log.e(TAG, "WebSocket error: " + t.getMessage(), t);
                if (response != null) {
                    Log.e(TAG, "Response code: " + response.code() + ", message: " + response.message());
                }
                connectionEstablished = false;
                isConnecting = false;  // Reset - connection attempt failed
                updateNotification("Socket error: " + t.getMessage());
                // Unlike onClosed, a failure schedules a reconnect whatever
                // isIntentionalDisconnect holds.
                scheduleReconnect();
            }
        });
    }

    /**
     * Synchronized because it is called from the OkHttp callback thread (onClosed, onFailure) and
     * from the scheduler thread (sendPing). isReconnecting is the duplicate guard; the runnable,
     * connect(), disconnect() and onOpen clear it. A failure at time t leads to connect() on the
     * main thread at about t + 3 s.
     */
    private synchronized void scheduleReconnect() {
        // Dont schedule if already reconnecting
        if (isReconnecting) {
            Log.d(TAG, "Reconnect already scheduled, skipping duplicate");
            return;
        }

        isReconnecting = true;
        // Stopping the ticks keeps sendPing from requesting more reconnects while this one waits.
        stopScheduler();
        cancelPendingReconnect();  // Cancel any existing pending reconnect

        pendingReconnectRunnable = () -> {
            isReconnecting = false;
            connect();
        };
        Log.i(TAG, "Scheduling reconnect in 3 seconds");
        mainHandler.postDelayed(pendingReconnectRunnable, 3000);
    }

    /**
     * Called from the main thread in connect() and from the callback or scheduler threads through
     * scheduleReconnect, so access to the runnable is synchronized.
     */
    private synchronized void cancelPendingReconnect() {
        if (pendingReconnectRunnable != null) {
            mainHandler.removeCallbacks(pendingReconnectRunnable);
            pendingReconnectRunnable = null;
        }
    }

    /**
     * Closes with code 1000, a normal closure. activeListener is cleared below, so every callback
     * of the old socket that checks it returns early, including the close callbacks this call
     * triggers.
     */
    private void disconnect() {
        // Cancel any pending reconnect to prevent auto-reconnect attempts
        cancelPendingReconnect();

        isReconnecting = false;
        isConnecting = false;
        // Mark as intentional disconnect to prevent auto-reconnect in onClosed
        isIntentionalDisconnect = true;
        if (webSocket != null) {
            try {
                webSocket.close(1000, "service stop");
            } catch (Exception ignored) {}
        }
        // The reference is dropped right away. Callbacks from the closed socket still fire on
        // their own listener, and may run after a new socket has already been assigned; as that
        // listener is no longer the active one, they change nothing.
        webSocket = null;
        activeListener = null;
        connectionEstablished = false;
    }

    /**
     * Runs on the OkHttp reader thread. Frames that are not JSON are logged and dropped, frames
     * without "type" are dropped silently, and unknown types are forwarded with the whole raw
     * text. For example, a KEEP_ALIVE_ACK frame whose payload timestamp is 123 sets
     * lastKeepAliveAck to 123.
     */
    private void handleIncoming(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (!json.has("type")) {
                return;
            }

            String type = json.optString("type");
            JSONObject payload = json.optJSONObject("payload");

            Log.d(TAG, "Handling message type: " + type);

            // Handle built-in types natively
            switch (type) {
                case "CALL_NOW":
                    JSONObject payloadObj = payload != null ? payload : new JSONObject();
                    String phoneNumber = payloadObj.optString("phoneNumber", "");
                    Log.i(TAG, "CALL_NOW received for: " + phoneNumber);
                    handleCallNow(phoneNumber, text);
                    break;

                // A KEEP_ALIVE from the server gets no reply and does not update lastKeepAliveAck.
                case "KEEP_ALIVE":
                    //dont respond with keep alive ack
                    break;

                case "KEEP_ALIVE_ACK":
                    Log.d(TAG, "Keep-alive ACK received");
                    // Without a payload, or without a timestamp in it, the local current time is
                    // used.
                    lastKeepAliveAck = payload != null ? payload.optLong("timestamp", System.currentTimeMillis()) : System.currentTimeMillis();
                    break;

                case "PING_WEB":
                    // Respond to web ping
                    sendPingResponseWeb();
                    break;

                case "PING_MOBILE":
                    //respond to mobile ping
                    JSONObject pingPayload = payload != null ? payload : new JSONObject();
                    // The isForeground value sent back is copied from the incoming payload
                    // (default false), not taken from isAppInForeground.
                    sendPingResponseMobile(pingPayload);
                    break;

                case "PING_RESPONSE_WEB":
                case "PING_RESPONSE_MOBILE":
                    //dont send keep alive when ping responses received, just update keep-alive
                    lastKeepAliveAck = System.currentTimeMillis();
                    break;

                default:
                    // The full raw frame is forwarded, not only its payload.
                    notifyJsLayer(type, text);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse message", e);
        }
    }

    /**
     * An empty or null number drops the request. In the foreground the plugin is told directly;
     * otherwise the raw message is saved in the static pending slot first, so it can be read later
     * whichever way the user is brought back.
     */
    private void handleCallNow(String phoneNumber, String rawMessage) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Log.w(TAG, "handleCallNow: empty phone number");
            return;
        }

        Log.i(TAG, "handleCallNow: Processing call for " + phoneNumber);

        // Check if app is in foreground
        boolean appInForeground = isAppInForeground();
        Log.i(TAG, "App in foreground: " + appInForeground);

        if (appInForeground) {
            // App is in foreground - notify JS directly and let it handle the call
            Log.i(TAG, "App in foreground - notifying JS directly");
            NativeSocketPlugin.notifyPendingEvent("CALL_NOW", rawMessage);
        } else {
            // App is in background - store pending event and show notification
            Log.i(TAG, "App in background - storing pending event");
            storePendingEvent("CALL_NOW", rawMessage);

            // Check if we have overlay permission
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            Log.i(TAG, "canDrawOverlays: " + canDrawOverlays);

            if (canDrawOverlays) {
                // We have overlay permission - bring app to foreground
                Log.i(TAG, "Overlay permission granted - bringing app to foreground");
                bringAppToForeground(phoneNumber);
            } else {
                // No overlay permission - show notification
                Log.i(TAG, "No overlay permission - showing notification");
                showCallNotification(phoneNumber);
            }
        }
    }

    /**
     * Checks if the app is currently in foreground.
     */
    private boolean isAppInForeground() {
        // Only a process named after the package with IMPORTANCE_FOREGROUND counts; a missing
        // service or process list counts as background.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings the app to foreground with the call intent.
     */
    private void bringAppToForeground(String phoneNumber) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "CALL_NOW");
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("fromNativeSocket", true);
            // Any exception from the launch falls back to the call notification, so the request
            // still reaches the user.
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to bring app to foreground", e);
            // Fallback to notification
            showCallNotification(phoneNumber);
        }
    }

    /**
     * A single static slot shared by every service instance and read through the getters below;
     * storing a new event overwrites the previous one, and clearPendingEvent empties both fields.
     */
    private static String pendingEventType = null;
    private static String pendingEventPayload = null;

    public static void storePendingEvent(String type, String payload) {
        pendingEventType = type;
        pendingEventPayload = payload;
        Log.i(TAG, "Stored pending event: " + type);
    }

    public static String getPendingEventPayload() {
        return pendingEventPayload;
    }

    public static String getPendingEventType() {
        return pendingEventType;
    }

    public static void clearPendingEvent() {
        pendingEventType = null;
        pendingEventPayload = null;
    }

    /**
     * Used for every message type not handled natively; the raw frame is passed as the payload.
     */
    private void notifyJsLayer(String type, String fullPayloadJson) {
        // Store in plugin and notify any waiting callbacks
        NativeSocketPlugin.notifyPendingEvent(type, fullPayloadJson);
    }

    /**
     * Shows a high-priority notification that brings up full-screen intent.
     * This is used when the app cannot be brought to the foreground directly.
     */
    private void showCallNotification(String phoneNumber) {
        Intent fullScreenIntent = new Intent(this, MainActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fullScreenIntent.putExtra("phoneNumber", phoneNumber);
        fullScreenIntent.putExtra("action", "CALL_NOW");
        fullScreenIntent.putExtra("fromNativeSocket", true);

        // The request code comes from the current time cast to int, so each call notification
        // tends to get its own PendingIntent; FLAG_IMMUTABLE is required on newer Android
        // versions.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(),
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Build high-priority notification with full-screen intent
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setContentTitle("Incoming Call Request")
                .setContentText("Tap to call " + phoneNumber)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setContentIntent(fullScreenPendingIntent)
                .addAction(R.mipmap.ic_launcher, "Open & Call", fullScreenPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            Log.i(TAG, "Showing call notification for " + phoneNumber);
            // This fixed id differs from NOTIFICATION_ID, so a new call notification replaces an
            // earlier call notification but never the service's status notification.
            manager.notify(1228, builder.build());
        }
    }

    /**
     * A fresh executor on each start; the period must be positive, since scheduleAtFixedRate
     * rejects zero or negative values. With 15000 ms the ticks fall at 15, 30 and 45 s, and
     * without any ACK the 45 s tick reaches the 45000 ms deadline and requests a reconnect.
     */
    private void startScheduler() {
        stopScheduler();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::sendPing, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void stopScheduler() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow also interrupts a tick that is running, and the field is cleared so
            // startScheduler always builds a new executor.
            scheduler.shutdownNow();
        }
        scheduler = null;
    }

    /**
     * Called from onOpen on the OkHttp thread and from scheduler ticks. When the deadline has
     * passed it requests a reconnect instead of sending.
     */
    private void sendPing() {
        if (webSocket == null || !connectionEstablished) {
            Log.d(TAG, "sendPing skipped: webSocket=" + (webSocket != null) + ", connected=" + connectionEstablished);
            return;
        }
        long now = System.currentTimeMillis();
        long timeSinceLastAck = now - lastKeepAliveAck;
        long maxAllowed = pingIntervalMs * maxRetry;

        Log.d(TAG, "sendPing: timeSinceLastAck=" + timeSinceLastAck + "ms, maxAllowed=" + maxAllowed + "ms");

        // If we haven't received an ACK recently, the connection may be dead
        if (timeSinceLastAck >= maxAllowed) {
            Log.w(TAG, "Keep-alive missed; timeSinceLastAck=" + timeSinceLastAck + "ms exceeds max=" + maxAllowed + "ms. Reconnecting...");
            scheduleReconnect();
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("timestamp", now);
            send("KEEP_ALIVE", payload);
            Log.d(TAG, "KEEP_ALIVE sent");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build keep alive", e);
        }
    }

    private void sendPingResponseMobile(JSONObject pingPayload) {
        // Respond to PING_MOBILE with PING_RESPONSE_MOBILE
        try {
            JSONObject payload = new JSONObject();
            payload.put("timestamp", System.currentTimeMillis());
            payload.put("isForeground", pingPayload.optBoolean("isForeground", false));
            send("PING_RESPONSE_MOBILE", payload);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send ping response", e);
        }
    }

    private void sendPingResponseWeb() {
        // Respond to PING_WEB with PING_RESPONSE_WEB
        try {
            JSONObject payload = new JSONObject();
            payload.put("timestamp", System.currentTimeMillis());
            send("PING_RESPONSE_WEB", payload);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send ping response", e);
        }
    }

    /**
     * Returns silently when there is no socket. Each frame has the form {type, payload, headers};
     * a null payload becomes an empty object, and the headers repeat the stored credentials on
     * every message.
     */
    private void send(String type, JSONObject payload) {
        if (webSocket == null) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("type", type);
            envelope.put("payload", payload != null ? payload : new JSONObject());

            JSONObject headers = buildHeaders();
            envelope.put("headers", headers);

            webSocket.send(envelope.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build send payload", e);
        }
    }

    private JSONObject buildHeaders() throws JSONException {
        JSONObject headers = new JSONObject();
        headers.put("deviceType", "MOBILE");
        headers.put("deviceid", deviceId);
        headers.put("loginToken", loginToken);
        // A null app version is sent as an empty string.
        headers.put("appVersion", appVersion != null ? appVersion : "");
        return headers;
    }

    /**
     * Channels need API 26 or higher. The status channel uses low importance for the persistent
     * notification, while call notifications use a high-importance channel, as heads-up and
     * full-screen display require.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Channel for socket maintenance
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Native Socket",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Maintains background socket connection for calls");

        // High-priority channel for call notifications
        NotificationChannel callChannel = new NotificationChannel(
                CALL_CHANNEL_ID,
                "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        callChannel.setDescription("Notifications for incoming calls");
        callChannel.enableVibration(true);
        callChannel.enableLights(true);
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
            manager.createNotificationChannel(callChannel);
        }
    }

    private Notification buildNotification(String text) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every status
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Call App")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Reposting under NOTIFICATION_ID changes the foreground notification's text in place.
            manager.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }
}
