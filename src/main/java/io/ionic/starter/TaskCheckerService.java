/*
 * Runs a foreground service that repeatedly queries the SQLite-backed task collection for
 * incomplete, due, non-NOTES tasks and reacts to each one. A main-thread Handler loop started by
 * onStartCommand calls checkPendingTasks every intervalMs. Each task row is turned into either a
 * high-priority reminder notification with Act, Done and Ignore broadcasts to TaskActionReceiver,
 * or, when the task has directAct set, an immediate completion through TaskDataService. The shared
 * isRunning flag and checkRunnable field let startChecking, stopChecking and onDestroy keep a
 * single loop alive. After each pass the ongoing service notification is rewritten with the number
 * of rows found.
 */
package io.ionic.starter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaskCheckerService - native foreground service for task checking.
 *
 * - Runs as foreground service independent of Activity lifecycle
 * - Periodically checks SQLite DB for pending tasks (isCompleted == false)
 * - Shows notifications with actions based on task type
 * - Handles tasks marked directAct without showing a notification
 */
public class TaskCheckerService extends Service {
    private static final String TAG = "TaskCheckerService";
    private static final String CHANNEL_ID = "task_checker_service_channel";
    private static final String REMINDER_CHANNEL_ID = "task_reminder_channel";
    /**
     * Shared by the foreground notification and its later updates, so updateServiceNotification
     * replaces the text in place. It lies below the 5000 to 14999 range used for task
     * notifications, so the two never overwrite each other.
     */
    private static final int NOTIFICATION_ID = 4000;
    private static final int BASE_TASK_NOTIFICATION_ID = 5000;

    private static final String TASKS_COLLECTION = "tasks_and_notes";
    /**
     * The same collection name and index list appear in TaskDataService, so both classes define
     * the collection identically before using it.
     */
    private static final List<String> TASKS_INDEXES = Arrays.asList(
        "type", "isCompleted", "scheduledTime", "updatedAt", "phone"
    );

    // Default check interval: 2 minutes (in ms)
    private static final long DEFAULT_INTERVAL_MS = 2 * 60 * 1000;

    public static final String ACTION_START = "io.ionic.starter.TaskCheckerService.START";
    public static final String ACTION_STOP = "io.ionic.starter.TaskCheckerService.STOP";
    public static final String ACTION_CHECK_NOW = "io.ionic.starter.ACTION_CHECK_NOW";
    public static final String EXTRA_INTERVAL_MS = "interval_ms";

    /**
     * Bound to the main looper in onCreate, so every scheduled check, including its database
     * query, runs on the main thread.
     */
    private Handler handler;
    private Runnable checkRunnable;
    private long intervalMs = DEFAULT_INTERVAL_MS;
    /**
     * Checked inside the runnable as well as in startChecking, so a run that is already executing
     * when stopChecking is called does not schedule another one.
     */
    private boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before startChecking posts to it; onStartCommand always follows onCreate, so
        // the handler is set by then.
        handler = new Handler(Looper.getMainLooper());
        createNotificationChannels();
        Log.i(TAG, "TaskCheckerService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system recreates a killed service and calls onStartCommand with a
        // null intent; the last interval is not kept, so intervalMs stays at its field default.
        if (intent == null) {
            // Service restarted by system - start with default interval
            Log.i(TAG, "Service restarted after being killed, resuming with default interval");
            // The foreground call must happen on every start path that keeps the service running,
            // because onTaskRemoved starts it with startForegroundService on Android O and later.
            startForeground(NOTIFICATION_ID, buildServiceNotification());
            startChecking();
            return START_STICKY;
        }

        String action = intent.getAction();

        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "Stopping TaskCheckerService");
            stopChecking();
            stopForeground(true);
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after an explicit stop.
            return START_NOT_STICKY;
        }

        if (ACTION_CHECK_NOW.equals(action)) {
            Log.i(TAG, "Running immediate task check");
            // Runs one extra pass on the calling thread without touching the scheduled loop or its
            // interval.
            checkPendingTasks();
            return START_STICKY;
        }

        // Start or update interval
        // Accept both "interval_ms" and "intervalMs" for compatibility
        intervalMs = intent.getLongExtra(EXTRA_INTERVAL_MS,
            intent.getLongExtra("intervalMs", DEFAULT_INTERVAL_MS));

        Log.i(TAG, "Starting TaskCheckerService with interval: " + intervalMs + "ms");
        startForeground(NOTIFICATION_ID, buildServiceNotification());
        // Calling this again while running replaces the loop, so a new interval takes effect with
        // an immediate check.
        startChecking();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients control the service only through intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "App task removed, scheduling service restart");

        Intent restartIntent = new Intent(getApplicationContext(), TaskCheckerService.class);
        restartIntent.setAction(ACTION_START);
        // Passing the current interval means the restarted service keeps it instead of falling
        // back to two minutes.
        restartIntent.putExtra(EXTRA_INTERVAL_MS, intervalMs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(restartIntent);
        } else {
            getApplicationContext().startService(restartIntent);
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending callback so nothing is posted to the main looper after the service
        // is gone.
        stopChecking();
        Log.i(TAG, "TaskCheckerService destroyed");
    }

    private void startChecking() {
        if (isRunning) {
            // Cancels the earlier runnable so two loops never run side by side.
            stopChecking();
        }

        isRunning = true;

        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRunning) return;

                Log.i(TAG, "Running scheduled task check");
                checkPendingTasks();

                // Schedule next check
                handler.postDelayed(this, intervalMs);
            }
        };

        // Start checking immediately
        handler.post(checkRunnable);
        Log.i(TAG, "Task checking started");
    }

    private void stopChecking() {
        isRunning = false;
        if (handler != null && checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
        Log.i(TAG, "Task checking stopped");
    }

    /**
     * Check DB for pending tasks and emit notifications for each
     */
    private void checkPendingTasks() {
        try {
            GenericSQLiteStorage storage = GenericSQLiteStorage.getInstance(this);
            // Called before each query so the collection and its indexes exist even on a first
            // run.
            storage.defineCollection(TASKS_COLLECTION, TASKS_INDEXES);

            // Query for pending tasks where scheduledTime <= now
            long now = System.currentTimeMillis();

            // isCompleted is matched as the string "false" and combined with scheduledTime <= now.
            // NOTES show no notification, so they are left out and cannot fill the limit. Because
            // of the limit of 10, any further due tasks wait for later checks, oldest first.
            Map<String, String> conditions = new HashMap<>();
            conditions.put("isCompleted", "false");

            // Incomplete tasks that are due, oldest first, at most 10
            JSONArray results = storage.query(
                TASKS_COLLECTION,
                conditions,
                "scheduledTime <= ? AND (type IS NULL OR type != ?)",
                new String[]{String.valueOf(now), "NOTES"},
                "scheduledTime ASC",
                10
            );

            // This count is capped at 10 by the query limit.
            Log.i(TAG, "Found " + results.length() + " pending tasks");

            // Emit notification for each pending task
            for (int i = 0; i < results.length(); i++) {
                try {
                    JSONObject item = results.getJSONObject(i);
                    // id, data, createdAt and updatedAt are row columns from the storage layer;
                    // the task's own fields live in the JSON string under data.
                    String taskId = item.getString("id");
                    String dataStr = item.getString("data");
                    JSONObject task = new JSONObject(dataStr);

                    // Ensure taskId matches the DB key
                    task.put("id", taskId);
                    // Rows without timestamps get the current time, so the task passed on always
                    // carries both fields.
                    task.put("createdAt", item.optLong("createdAt", System.currentTimeMillis()));
                    task.put("updatedAt", item.optLong("updatedAt", System.currentTimeMillis()));

                    // Check if directAct is enabled - if so, directly run Act and mark complete
                    if (task.optBoolean("directAct", false)) {
                        // This task is marked complete in the database right away, so the next
                        // query no longer returns it.
                        handleDirectAct(taskId, task);
                    } else {
                        showTaskNotification(taskId, task, i);
                    }

                } catch (JSONException e) {
                    // Only this row is skipped; the remaining rows are still handled.
                    Log.e(TAG, "Failed to parse task", e);
                }
            }

            // Update service notification with count
            updateServiceNotification(results.length());

        } catch (Exception e) {
            // A storage failure ends the pass here, before the service notification is updated;
            // the loop still reschedules.
            Log.e(TAG, "Failed to check tasks", e);
        }
    }

    /**
     * Show a notification for a pending task
     * No auto-open - user must manually interact with notification
     */
    private void showTaskNotification(String taskId, JSONObject task, int index) {
        try {
            // A task without a type is treated as a REMINDER.
            String type = task.optString("type", "REMINDER");
            String phone = task.optString("phone", "");
            String note = task.optString("note", "");
            long scheduledTime = task.optLong("scheduledTime", 0);

            // Skip NOTES type - they are informational only
            if ("NOTES".equals(type)) {
                return;
            }

            // Build notification based on task type
            String title;
            String body;

            switch (type) {
                case "CALL_FOLLOWUP":
                    title = "\ud83d\udcde Call Followup";
                    body = phone.isEmpty() ? "Time to make a call" : "Call " + phone;
                    break;
                case "WHATSAPP_FOLLOWUP":
                    title = "\ud83d\udcac WhatsApp Followup";
                    String message = task.optString("message", "");
                    body = phone.isEmpty() ? "Time to send a message" : "Message " + phone;
                    if (!message.isEmpty()) {
                        // For example a 40-character message becomes its first 30 characters plus
                        // "..." after the phone.
                        body += ": " + truncate(message, 30);
                    }
                    break;
                case "REMINDER":
                    title = "\u23f0 Reminder";
                    body = note.isEmpty() ? "You have a reminder" : truncate(note, 50);
                    if (!phone.isEmpty()) {
                        // For example a phone and a note of "call back" give the phone, " - ",
                        // then "call back".
                        body = phone + " - " + body;
                    }
                    break;
                default:
                    title = "\ud83d\udccb Task Reminder";
                    body = note.isEmpty() ? "You have a pending task" : truncate(note, 50);
                    break;
            }

            // Add time info if overdue
            if (scheduledTime > 0 && scheduledTime < System.currentTimeMillis()) {
                long overdueMs = System.currentTimeMillis() - scheduledTime;
                // Integer division drops partial minutes: 90 minutes late gives "(overdue 1h)", 45
                // minutes gives "(overdue 45m)", exactly 60 gives "(overdue 60m)", and under one
                // minute adds nothing.
                long overdueMins = overdueMs / (60 * 1000);
                if (overdueMins > 60) {
                    body += " (overdue " + (overdueMins / 60) + "h)";
                } else if (overdueMins > 0) {
                    body += " (overdue " + overdueMins + "m)";
                }
            }

            // The remainder lies between -9999 and 9999, so the id falls in 5000 to 14999. Because
            // it depends only on taskId, each later check of a still-pending task replaces its
            // earlier notification instead of adding another.
            int notificationId = BASE_TASK_NOTIFICATION_ID + (Math.abs(taskId.hashCode() % 10000));

            // Create click intent
            Intent clickIntent = new Intent(this, TaskActionReceiver.class);
            clickIntent.setAction("io.ionic.starter.TASK_NOTIFICATION_CLICK");
            clickIntent.putExtra("task_id", taskId);
            clickIntent.putExtra("task_data", task.toString());
            clickIntent.putExtra("notification_id", notificationId);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier PendingIntent, so a
            // repeated check delivers the latest task_data; Android 12 and later require a
            // mutability flag such as FLAG_IMMUTABLE.
            PendingIntent clickPending = PendingIntent.getBroadcast(
                this,
                notificationId,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Create Act action intent
            Intent actIntent = new Intent(this, TaskActionReceiver.class);
            actIntent.setAction("io.ionic.starter.TASK_ACT");
            actIntent.putExtra("task_id", taskId);
            actIntent.putExtra("task_data", task.toString());
            actIntent.putExtra("notification_id", notificationId);
            PendingIntent actPending = PendingIntent.getBroadcast(
                this,
                notificationId + 1,
                actIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Create Mark Complete action intent
            Intent completeIntent = new Intent(this, TaskActionReceiver.class);
            completeIntent.setAction("io.ionic.starter.TASK_COMPLETE");
            completeIntent.putExtra("task_id", taskId);
            // The Done and Ignore broadcasts carry only the id and notification id, not the task
            // JSON.
            completeIntent.putExtra("notification_id", notificationId);
            PendingIntent completePending = PendingIntent.getBroadcast(
                this,
                notificationId + 2,
                completeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Create Ignore action intent
            Intent ignoreIntent = new Intent(this, TaskActionReceiver.class);
            ignoreIntent.setAction("io.ionic.starter.TASK_IGNORE");
            ignoreIntent.putExtra("task_id", taskId);
            ignoreIntent.putExtra("notification_id", notificationId);
            PendingIntent ignorePending = PendingIntent.getBroadcast(
                this,
                notificationId + 3,
                ignoreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(clickPending)
                .addAction(R.mipmap.ic_launcher, "Act", actPending)
                .addAction(R.mipmap.ic_launcher, "Done", completePending)
                .addAction(R.mipmap.ic_launcher, "Ignore", ignorePending);

            NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // When the manager is unavailable nothing is shown and no error is logged.
            if (manager != null) {
                manager.notify(notificationId, builder.build());
                Log.i(TAG, "Showed notification for task: " + taskId);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to show task notification", e);
        }
    }

    /**
     * Handle direct act for tasks with directAct enabled
     * Marks task complete in DB, emits an act click event and opens the app
     */
    private void handleDirectAct(String taskId, JSONObject task) {
        Log.i(TAG, "Direct act for task: " + taskId);

        // Mark task complete in DB
        TaskDataService.markTaskCompleteInDb(this, taskId);

        // Emit ACT_CLICK event then open app
        TaskDataService.emitActClick(taskId, task, true);

        // Open main app so user can see the result
        TaskDataService.openApp(this, taskId, "act_click");

        Log.i(TAG, "Direct act completed for task: " + taskId);
    }

    /**
     * Build the service notification (shown in status bar while running)
     */
    private Notification buildServiceNotification() {
        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means this and the update path share one
        // PendingIntent to MainActivity.
        PendingIntent pendingOpen = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Task status")
            .setContentText("Monitoring for pending tasks")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingOpen)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /**
     * Update service notification with task count
     */
    private void updateServiceNotification(int taskCount) {
        // For example 3 rows give "3 pending task(s)"; zero rows give "No pending tasks".
        String text = taskCount > 0
            ? taskCount + " pending task(s)"
            : "No pending tasks";

        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingOpen = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Task status")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingOpen)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();

        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from Android O on; older versions ignore the channel id passed to
        // the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (manager != null) {
                // Low importance channel for service notification (non-intrusive)
                NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Task Checker Service",
                    NotificationManager.IMPORTANCE_LOW
                );
                serviceChannel.setDescription("Background service for checking pending tasks");
                // Creating a channel that already exists does not change its importance, so
                // calling this on every onCreate is harmless.
                manager.createNotificationChannel(serviceChannel);

                // High importance channel for task reminders
                NotificationChannel reminderChannel = new NotificationChannel(
                    REMINDER_CHANNEL_ID,
                    "Task Reminders",
                    NotificationManager.IMPORTANCE_HIGH
                );
                reminderChannel.setDescription("Notifications for pending tasks and reminders");
                reminderChannel.enableVibration(true);
                manager.createNotificationChannel(reminderChannel);
            }
        }
    }

    private String truncate(String str, int maxLen) {
        if (str == null) return "";
        if (str.length() <= maxLen) return str;
        // The result can be three characters longer than maxLen: a 60-character note cut at 50 is
        // 53 characters.
        return str.substring(0, maxLen) + "...";
    }
}
