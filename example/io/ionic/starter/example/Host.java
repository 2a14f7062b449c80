// Host stand-in (the phone and the web layer under Robolectric), not part of the app; see the class comment.
package io.ionic.starter.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import io.ionic.starter.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in, not part of the app: under Robolectric it plays the phone and the web layer around
 * the app and no more. It gives the phone a WebView package, launches MainActivity, creates and starts
 * the services that the app asks for as Android does, runs the main looper, tells ActivityManager
 * which services run and whether the app is in the foreground, and posts the web layer's calls to the
 * bridge's androidBridge interface.
 */
public class Host {
    /**
     * The app's messages to the web layer are scripts that start with this prefix; the JSON sits
     * between the prefix and the closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final ActivityController<MainActivity> activity;
    public final Bridge bridge;
    /** Every message the app sent to the web layer, in order: answers to calls and events */
    public final List<JSONObject> toWeb = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final MessageHandler androidBridge;
    private final ShadowWebView webView;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private String lastScript;
    private int callbackId;

    public Host() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Set before MainActivity is built, so the bridge finds a WebView package when it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Set before setup, so the app sees itself in the foreground from its first check.
        setForeground(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = activity.get().getBridge();
        webView = shadowOf(bridge.getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        pump();
    }

    /** Posts a call exactly as the web layer does; returns the app's answer (the fromNative message) */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        // Ids count up from 1 for each Host, so each call's answer can be picked out of toWeb by
        // its callbackId.
        String id = String.valueOf(++callbackId);
        int seen = toWeb.size();
        androidBridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", pluginId).put("methodName", method).put("options", new JSONObject(options)).toString());
        // postMessage hands the call to the bridge's plugin thread. A countdown queued behind it
        // shows when the plugin method has run. After 10 seconds the wait goes on regardless.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        bridge.execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        pump();
        for (JSONObject message : toWeb.subList(seen, toWeb.size())) {
            if (id.equals(message.optString("callbackId"))) return message;
        }
        // Null when no message with this callbackId has arrived, for example from a method that
        // never resolves.
        return null;
    }

    /** Runs what the phone runs now: the main looper's due tasks, and service starts and stops */
    public void pump() throws Exception {
        // Repeats until neither the looper nor the services change anything, since a task can
        // start a service and a service start can post tasks.
        boolean busy = true;
        while (busy) {
            busy = false;
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                // Only the last evaluated script can be read, so it is read after every single
                // task. The reference check keeps a script already recorded from being added
                // twice.
                String script = webView.getLastEvaluatedJavascript();
                if (script != null && script != lastScript && script.startsWith(FROM_NATIVE)) {
                    // Drops the prefix and the final ")". "window.Capacitor.fromNative({...})"
                    // gives "{...}".
                    toWeb.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                }
                lastScript = script;
                busy = true;
            }
            busy |= runServices();
        }
    }

    /** Lets the clock run for the given time, pumping as the phone does */
    public void runFor(long ms) throws Exception {
        // Runs in 50 ms steps, so a time that is not a multiple of 50 is rounded up: 120 runs 150
        // ms.
        for (long t = 0; t < ms; t += 50) {
            // Real sleep as well, so threads outside the looper get wall-clock time too.
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            pump();
        }
    }

    /** Foreground with MainActivity resumed, or in the background with the activity stopped */
    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // In the background the app still reports IMPORTANCE_FOREGROUND_SERVICE, the level of an
        // app kept up by a foreground service.
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // The constructor calls this with true before the activity exists, so the activity is
        // touched only for false.
        if (!foreground) activity.pause().stop();
    }

    /** The events that reached the web layer's listeners (added with addListener), in order */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : toWeb) {
            // Listener messages answer the addListener call's callbackId, hence the methodName
            // test; their data is the event.
            if ("addListener".equals(message.optString("methodName"))) events.add(message.optJSONObject("data"));
        }
        return events;
    }

    /**
     * Null when the service was never started or has been destroyed.
     */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? controller.get() : null;
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Plays Android's part for services. It creates a service on its first start, delivers each
     * start to onStartCommand, and destroys the service on stopService or stopSelf. It then tells
     * ActivityManager which services run, and returns whether anything changed.
     */
    @SuppressWarnings("unchecked")
    private boolean runServices() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name, true, getClass().getClassLoader());
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            // Every start is delivered with startId 1.
            controller.get().onStartCommand(intent, 0, 1);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed |= destroy(intent.getComponent().getClassName());
        }
        // Iterates over a copy of the keys, since destroy removes entries from the map.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) changed |= destroy(name);
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return changed;
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
        // False when the service was not running, so a second stop counts as no change.
        return controller != null;
    }
}
