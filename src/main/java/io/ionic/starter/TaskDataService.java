/*
 * Provides static helpers, used here by TaskCheckerService, that mark a stored task complete,
 * announce task events to the app, and bring MainActivity to the front. Each event method builds a
 * payload object, wraps it in an envelope whose type matches the event name, optionally stores it
 * through NativeSocketService, and then passes it to NativeSocketPlugin. No state is held between
 * calls.
 */
package io.ionic.starter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaskDataService - Handles task data operations
 *
 * - Updates task status in DB
 * - Emits task events
 * - App-open functionality
 */
public class TaskDataService {
    private static final String TAG = "TaskDataService";

    private static final String TASKS_COLLECTION = "tasks_and_notes";
    private static final List<String> TASKS_INDEXES = Arrays.asList(
        "type", "isCompleted", "scheduledTime", "updatedAt", "phone"
    );

    /**
     * Mark a task as complete in the database
     */
    public static void markTaskCompleteInDb(Context context, String taskId) {
        // A read-modify-write of the whole task JSON; only JSONException is caught here.
        try {
            GenericSQLiteStorage storage = GenericSQLiteStorage.getInstance(context);
            storage.defineCollection(TASKS_COLLECTION, TASKS_INDEXES);

            String existing = storage.get(TASKS_COLLECTION, taskId);
            // A missing task is logged and otherwise ignored, so callers get no signal of failure.
            if (existing == null) {
                Log.w(TAG, "Task not found: " + taskId);
                return;
            }

            JSONObject task = new JSONObject(existing);
            // The flag is written as a JSON boolean and updatedAt is set to the time of
            // completion.
            task.put("isCompleted", true);
            task.put("updatedAt", System.currentTimeMillis());

            storage.save(TASKS_COLLECTION, taskId, task.toString());
            Log.i(TAG, "Task marked complete in DB: " + taskId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to update task in DB", e);
        }
    }

    /**
     * Emit NOTIFICATION_CLICK event
     */
    public static void emitNotificationClick(String taskId, String taskData, boolean persist) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("eventType", "TASK_NOTIFICATION_CLICK");
            payload.put("taskId", taskId);
            payload.put("action", "notification_click");

            // With null task data the payload simply has no task field.
            if (taskData != null) {
                JSONObject taskObj = new JSONObject(taskData);
                payload.put("task", taskObj);
            }

            // Wrap in WebSocket-style envelope for consistency
            JSONObject envelope = new JSONObject();
            envelope.put("type", "TASK_NOTIFICATION_CLICK");
            envelope.put("payload", payload);

            // Store as pending event only when requested
            if (persist) {
                // Storing first means the event is kept even if nothing is listening when the
                // plugin is notified.
                NativeSocketService.storePendingEvent("TASK_NOTIFICATION_CLICK", envelope.toString());
            }
            NativeSocketPlugin.notifyPendingEvent("TASK_NOTIFICATION_CLICK", envelope.toString());

            Log.i(TAG, "Emitted NOTIFICATION_CLICK for task: " + taskId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build notification click event", e);
        }
    }

    /**
     * Emit ACT_CLICK event
     */
    public static void emitActClick(String taskId, String taskData, boolean persist) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("eventType", "TASK_ACT_CLICK");
            payload.put("taskId", taskId);
            payload.put("action", "act_click");

            if (taskData != null) {
                // A taskData string that is not valid JSON throws here, and the event is neither
                // stored nor sent.
                JSONObject taskObj = new JSONObject(taskData);
                payload.put("task", taskObj);
            }

            // Wrap in WebSocket-style envelope for consistency
            JSONObject envelope = new JSONObject();
            envelope.put("type", "TASK_ACT_CLICK");
            envelope.put("payload", payload);

            // Store as pending event only when requested
            if (persist) {
                NativeSocketService.storePendingEvent("TASK_ACT_CLICK", envelope.toString());
            }
            NativeSocketPlugin.notifyPendingEvent("TASK_ACT_CLICK", envelope.toString());

            Log.i(TAG, "Emitted ACT_CLICK for task: " + taskId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build act click event", e);
        }
    }

    /**
     * Emit ACT_CLICK event with JSONObject task data
     */
    public static void emitActClick(String taskId, JSONObject task, boolean persist) {
        // A null task becomes null data, so the payload is sent without a task field.
        String taskData = (task != null) ? task.toString() : null;
        emitActClick(taskId, taskData, persist);
    }

    /**
     * Emit COMPLETED event
     */
    public static void emitCompleted(String taskId, String taskData) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("eventType", "TASK_COMPLETED");
            payload.put("taskId", taskId);
            payload.put("action", "complete");

            if (taskData != null) {
                JSONObject taskObj = new JSONObject(taskData);
                // The sent copy always shows the task as completed, whatever the stored data said;
                // the caller's string is not changed.
                taskObj.put("isCompleted", true);
                payload.put("task", taskObj);
            }

            // Wrap in WebSocket-style envelope for consistency
            JSONObject envelope = new JSONObject();
            envelope.put("type", "TASK_COMPLETED");
            envelope.put("payload", payload);

            // No persist option exists here, so this event is never stored as pending.
            NativeSocketPlugin.notifyPendingEvent("TASK_COMPLETED", envelope.toString());
            Log.i(TAG, "Emitted COMPLETED for task: " + taskId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build completed event", e);
        }
    }

    /**
     * Open the main app with the task id and action as extras
     */
    public static void openApp(Context context, String taskId, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which then receives the
        // intent through onNewIntent; NEW_TASK is required because the context may be a service or
        // receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                       Intent.FLAG_ACTIVITY_SINGLE_TOP |
                       Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("taskId", taskId);
        intent.putExtra("action", action);
        // Lets MainActivity tell this launch apart from a normal one.
        intent.putExtra("fromTaskChecker", true);
        context.startActivity(intent);
        Log.i(TAG, "App opened for task: " + taskId + " with action: " + action);
    }
}
