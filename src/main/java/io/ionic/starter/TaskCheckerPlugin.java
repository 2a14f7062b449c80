/*
 * Lets JavaScript control a background checking service. Start launches it with a polling
 * interval, stop shuts it down, checkNow sends it a one-off check request, and isRunning asks the
 * system whether it is currently running. The plugin keeps no state; every call builds a fresh
 * intent aimed at TaskCheckerService.
 */
package io.ionic.starter;

import android.app.ActivityManager;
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
 * Capacitor plugin to start/stop the background TaskCheckerService
 */
@CapacitorPlugin(name = "TaskChecker")
public class TaskCheckerPlugin extends Plugin {
    private static final String TAG = "TaskCheckerPlugin";

    /**
     * Start the background task checker service
     */
    @PluginMethod
    public void start(PluginCall call) {
        // An omitted intervalMs defaults to 120000 ms, which is two minutes. The value is handed
        // to the service as a long extra and echoed back in the result.
        long intervalMs = call.getData().optLong("intervalMs", 120000L);

        Log.i(TAG, "Starting task checker with interval: " + intervalMs + "ms");

        Context context = getContext();
        Intent serviceIntent = new Intent(context, TaskCheckerService.class);
        serviceIntent.putExtra("intervalMs", intervalMs);

        // Start as foreground service on Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        JSObject result = new JSObject();
        result.put("success", true);
        result.put("intervalMs", intervalMs);
        call.resolve(result);
    }

    /**
     * Stop the background task checker service
     */
    @PluginMethod
    public void stop(PluginCall call) {
        Log.i(TAG, "Stopping task checker");

        Context context = getContext();
        Intent serviceIntent = new Intent(context, TaskCheckerService.class);
        context.stopService(serviceIntent);

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Run a single check now
     */
    @PluginMethod
    public void checkNow(PluginCall call) {
        Log.i(TAG, "Running immediate task check");

        Context context = getContext();
        Intent serviceIntent = new Intent(context, TaskCheckerService.class);
        // The action string asks the service for an immediate check. This intent carries no
        // intervalMs extra and is started with plain startService on every API level.
        serviceIntent.setAction("io.ionic.starter.ACTION_CHECK_NOW");

        context.startService(serviceIntent);

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * Check if the service is currently running
     */
    @PluginMethod
    public void isRunning(PluginCall call) {
        boolean running = isServiceRunning(getContext(), TaskCheckerService.class);

        JSObject result = new JSObject();
        result.put("running", running);
        call.resolve(result);
    }

    /**
     * Check if a service is running
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
