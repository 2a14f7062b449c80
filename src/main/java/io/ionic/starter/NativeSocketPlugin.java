package io.ionic.starter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin to start/stop the NativeSocketService and hand its events to the JS layer
 */
@CapacitorPlugin(name = "NativeSocket")
public class NativeSocketPlugin extends Plugin {
    private static final String TAG = "NativeSocketPlugin";

    /** The instance that Capacitor loaded; with none loaded an event is not sent (persisted ones stay stored) */
    private static NativeSocketPlugin instance;

    @Override
    public void load() {
        // The last instance to load wins; nothing here clears it.
        instance = this;
    }

    /**
     * Start the socket service with the connection settings
     */
    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        Intent serviceIntent = new Intent(context, NativeSocketService.class);
        serviceIntent.setAction(NativeSocketService.ACTION_START);
        serviceIntent.putExtra(NativeSocketService.EXTRA_WS_URL, call.getString("wsUrl"));
        serviceIntent.putExtra(NativeSocketService.EXTRA_DEVICE_ID, call.getString("deviceId"));
        serviceIntent.putExtra(NativeSocketService.EXTRA_LOGIN_TOKEN, call.getString("loginToken"));
        serviceIntent.putExtra(NativeSocketService.EXTRA_APP_VERSION, call.getString("appVersion"));
        // A setting the web layer leaves out is not put in the intent at all.
        if (call.hasOption("pingIntervalMs")) {
            serviceIntent.putExtra(NativeSocketService.EXTRA_PING_INTERVAL_MS, call.getData().optLong("pingIntervalMs"));
        }
        if (call.hasOption("maxRetry")) {
            serviceIntent.putExtra(NativeSocketService.EXTRA_MAX_RETRY, call.getInt("maxRetry"));
        }

        Log.i(TAG, "Starting native socket service");
        // From Android O on, the service is started with startForegroundService and must then call
        // startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        JSObject result = new JSObject();
        result.put("success", true);
        // Resolves at once: success means the intent was sent, not that the socket connected.
        call.resolve(result);
    }

    /**
     * Stop the socket service
     */
    @PluginMethod
    public void stop(PluginCall call) {
        Log.i(TAG, "Stopping native socket service");

        Context context = getContext();
        Intent serviceIntent = new Intent(context, NativeSocketService.class);
        serviceIntent.setAction(NativeSocketService.ACTION_STOP);
        // Stop is sent as a start with ACTION_STOP, so it reaches the running service's
        // onStartCommand.
        context.startService(serviceIntent);

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Read the event stored while the app was in the background
     */
    @PluginMethod
    public void getPendingEvent(PluginCall call) {
        JSObject result = new JSObject();
        // With nothing stored, the answer carries no type.
        result.put("type", NativeSocketService.getPendingEventType());
        result.put("payload", NativeSocketService.getPendingEventPayload());
        call.resolve(result);
    }

    /**
     * Clear the stored event once the JS layer has handled it
     */
    @PluginMethod
    public void clearPendingEvent(PluginCall call) {
        NativeSocketService.clearPendingEvent();

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Send an event to the JS layer as "pendingEvent", kept until a listener takes it
     */
    public static void notifyPendingEvent(String type, String json) {
        // Read once into a local, so the check and the call use the same instance.
        NativeSocketPlugin plugin = instance;
        if (plugin == null) {
            Log.d(TAG, "No plugin loaded, event not sent: " + type);
            return;
        }
        JSObject data = new JSObject();
        data.put("type", type);
        data.put("payload", json);
        // With retain set, Capacitor keeps an event that has no listener yet and delivers it when
        // one is added.
        plugin.notifyListeners("pendingEvent", data, true);
    }
}
