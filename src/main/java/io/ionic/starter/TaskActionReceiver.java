/*
 * Handles the broadcasts sent when a user taps a task notification or one of its buttons.
 * onReceive reads the task id, task data and notification id from the intent and cancels that
 * notification. It then dispatches on the action string to TaskDataService. Completing marks the
 * task done and emits an event, acting does the same and also opens the app, a plain click emits
 * and opens the app without marking anything, and ignoring only logs.
 */
package io.ionic.starter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver that handles notification action button clicks
 */
public class TaskActionReceiver extends BroadcastReceiver {
    private static final String TAG = "TaskActionReceiver";

    // Action constants
    public static final String ACTION_COMPLETE = "io.ionic.starter.TASK_COMPLETE";
    public static final String ACTION_IGNORE = "io.ionic.starter.TASK_IGNORE";
    public static final String ACTION_ACT = "io.ionic.starter.TASK_ACT";
    public static final String ACTION_NOTIFICATION_CLICK = "io.ionic.starter.TASK_NOTIFICATION_CLICK";

    // Extra keys
    public static final String EXTRA_TASK_ID = "task_id";
    public static final String EXTRA_TASK_DATA = "task_data";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        String taskData = intent.getStringExtra(EXTRA_TASK_DATA);
        // A missing notification id reads as 0, so cancel then targets notification 0.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);

        Log.i(TAG, "Received action: " + action + " for task: " + taskId);

        // Dismiss the notification immediately
        dismissNotification(context, notificationId);

        // The dismissal above runs before this check, so even an intent without an action or task
        // id clears its notification. Such intents, and any action not listed below, do nothing
        // further.
        if (action == null || taskId == null) return;

        switch (action) {
            case ACTION_COMPLETE:
                TaskDataService.markTaskCompleteInDb(context, taskId);
                TaskDataService.emitCompleted(taskId, taskData);
                break;
            case ACTION_IGNORE:
                Log.i(TAG, "Task ignored: " + taskId);
                break;
            case ACTION_ACT:
                TaskDataService.markTaskCompleteInDb(context, taskId);
                TaskDataService.emitActClick(taskId, taskData, true);
                TaskDataService.openApp(context, taskId, "act_click");
                break;
            // Unlike ACTION_ACT, a click on the notification body leaves the stored task state
            // untouched.
            case ACTION_NOTIFICATION_CLICK:
                TaskDataService.emitNotificationClick(taskId, taskData, true);
                TaskDataService.openApp(context, taskId, "notification_click");
                break;
        }
    }

    /**
     * Dismiss the notification
     */
    private void dismissNotification(Context context, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the manager is unavailable, nothing is cancelled and nothing is logged.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            Log.d(TAG, "Dismissed notification: " + notificationId);
        }
    }
}
