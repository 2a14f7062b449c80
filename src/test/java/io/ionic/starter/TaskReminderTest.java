/*
 * Drives the TaskChecker plugin and TaskCheckerService under Robolectric against tasks saved
 * through NativeStorage in tasks_and_notes. It reads back the posted notifications, the events
 * Host recorded, the pending event kept by NativeSocket and the activity started on the
 * application. Each saved task gets an explicit isCompleted flag and a scheduledTime relative to
 * now, so due, future and completed tasks can sit side by side. A check posts one notification per
 * due incomplete task, with title and text chosen by type, plus a status summary. The later tests
 * fire the notifications' intents and follow what each action stores, emits and opens.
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
import android.os.Looper;

import io.ionic.starter.example.Host;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest {
    private static final long MINUTE = 60000;
    /**
     * Taken once per test instance, before any task is saved, so offsets such as now - MINUTE are
     * already due when a check runs.
     */
    private final long now = System.currentTimeMillis();
    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
        // Clears any pending event left from earlier work and listens for pendingEvent, so each
        // test begins with none stored.
        host.call("NativeSocket", "clearPendingEvent", "{}");
        host.call("NativeSocket", "addListener", "{eventName:'pendingEvent'}");
        // isCompleted and scheduledTime are indexed because save sets both on every task.
        host.call("NativeStorage", "defineCollection",
                "{collection:'tasks_and_notes',indexes:['type','isCompleted','scheduledTime','updatedAt','phone']}");
    }

    private void save(String key, String task, long scheduledTime) throws Exception {
        JSONObject value = new JSONObject(task);
        // optBoolean gives false when the task text has no isCompleted, so every stored task
        // carries the flag explicitly.
        value.put("isCompleted", value.optBoolean("isCompleted")).put("scheduledTime", scheduledTime);
        host.call("NativeStorage", "save", new JSONObject().put("collection", "tasks_and_notes").put("key", key).put("value", value.toString()).toString());
    }

    private JSONObject stored(String key) throws Exception {
        // Reads the stored value back as an object, so tests can see what an action changed, such
        // as isCompleted.
        JSONObject data = host.call("NativeStorage", "get", "{collection:'tasks_and_notes',key:'" + key + "'}").getJSONObject("data");
        return new JSONObject(data.getString("value"));
    }

    /**
     * Returns only the data part; success is not asserted here.
     */
    private JSONObject checker(String method, String options) throws Exception {
        return host.call("TaskChecker", method, options).getJSONObject("data");
    }

    /**
     * Returns the first posted notification whose title matches exactly, or null, which lets tests
     * check that a notification was removed or never posted.
     */
    private Notification notification(String title) {
        for (Notification n : host.notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Returns the most recent event Host recorded, or null before there is any.
     */
    private JSONObject lastEvent() throws Exception {
        List<JSONObject> events = host.events();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void startsChecksEveryIntervalAndStops() throws Exception {
        assertFalse(checker("isRunning", "{}").getBoolean("running"));
        save("r1", "{type:'REMINDER',note:'first'}", now - MINUTE);
        // start echoes the interval and runs a first check at once: the reminder below is posted
        // before any time passes.
        assertEquals(60000, checker("start", "{intervalMs:60000}").getLong("intervalMs"));
        assertTrue(checker("isRunning", "{}").getBoolean("running"));
        // A reminder shows its note, and being one minute overdue adds (overdue 1m).
        assertEquals("first (overdue 1m)", text(notification("\u23f0 Reminder")));
        assertEquals("Monitoring for pending tasks", text(shadowOf(host.service(TaskCheckerService.class)).getLastForegroundNotification()));

        save("r2", "{type:'CALL_FOLLOWUP',phone:'555'}", now - MINUTE);
        // Advancing the main looper by one interval runs the next scheduled check, which finds r2,
        // saved after the first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertNotNull(notification("\ud83d\udcde Call Followup"));

        save("r3", "{type:'WHATSAPP_FOLLOWUP'}", now - MINUTE);
        // checkNow runs a check immediately, outside the schedule.
        assertTrue(checker("checkNow", "{}").getBoolean("success"));
        assertNotNull(notification("\ud83d\udcac WhatsApp Followup"));

        checker("stop", "{}");
        assertFalse(checker("isRunning", "{}").getBoolean("running"));
        // Stopping also ends the service, so Host no longer finds it.
        assertNull(host.service(TaskCheckerService.class));
    }

    @Test
    public void aCheckNotifiesEachDueIncompleteTaskByType() throws Exception {
        // These seven tasks cover the filters: notes get no notification, the completed task and
        // the one due in an hour are skipped, and each of the four other types gets its own title.
        save("call", "{type:'CALL_FOLLOWUP',phone:'555'}", now - 90 * MINUTE);
        save("chat", "{type:'WHATSAPP_FOLLOWUP',phone:'555',message:'a message longer than thirty characters'}", now - 5 * MINUTE);
        save("memo", "{type:'REMINDER',phone:'555',note:'pay rent'}", now - 1000);
        save("mail", "{type:'EMAIL'}", now - 60 * MINUTE);
        save("notes", "{type:'NOTES',note:'no notification'}", now - MINUTE);
        save("done", "{type:'REMINDER',note:'completed',isCompleted:true}", now - MINUTE);
        save("later", "{type:'REMINDER',note:'future'}", now + 60 * MINUTE);
        checker("checkNow", "{}");

        // 90 minutes overdue shows as whole hours, 1h.
        assertEquals("Call 555 (overdue 1h)", text(notification("\ud83d\udcde Call Followup")));
        // The message keeps its first 30 characters, ending at "thirty c", then adds ... and the
        // overdue minutes.
        assertEquals("Message 555: a message longer than thirty c... (overdue 5m)", text(notification("\ud83d\udcac WhatsApp Followup")));
        // One second late adds no overdue part; with a phone, the text is the phone, a dash and
        // the note.
        assertEquals("555 - pay rent", text(notification("\u23f0 Reminder")));
        Notification other = notification("\ud83d\udccb Task Reminder");
        // Exactly 60 minutes shows as 60m, whereas 90 minutes above gave 1h.
        assertEquals("You have a pending task (overdue 60m)", text(other));
        // Other types get a generic title and three actions, Act, Done and Ignore, at indexes 0, 1
        // and 2; the action test relies on that order.
        assertEquals("Act", other.actions[0].title);
        assertEquals("Done", other.actions[1].title);
        assertEquals("Ignore", other.actions[2].title);
        // The summary counts the four notified tasks and is the fifth notification.
        assertEquals("4 pending task(s)", text(notification("Task status")));
        assertEquals(5, host.notifications().size());
    }

    @Test
    public void dueNotesLeaveRoomForTasks() throws Exception {
        // Ten notes, each due longer ago than the tasks, still do not crowd out the tasks below.
        for (int i = 0; i < 10; i++) save("note" + i, "{type:'NOTES'}", now - 60 * MINUTE);
        save("call", "{type:'CALL_FOLLOWUP',phone:'555'}", now - MINUTE);
        // A task with no type falls back to the reminder title and shows its note.
        save("untyped", "{note:'no type'}", now - MINUTE);
        checker("checkNow", "{}");

        assertEquals("Call 555 (overdue 1m)", text(notification("\ud83d\udcde Call Followup")));
        assertEquals("no type (overdue 1m)", text(notification("\u23f0 Reminder")));
    }

    @Test
    public void aDirectActTaskIsCompletedAndOpensTheApp() throws Exception {
        // With directAct set, a check acts on the task itself instead of notifying.
        save("direct", "{type:'CALL_FOLLOWUP',phone:'555',directAct:true}", now - MINUTE);
        checker("checkNow", "{}");

        assertTrue(stored("direct").getBoolean("isCompleted"));
        assertNull(notification("\ud83d\udcde Call Followup"));
        // The act is kept as a pending event and also emitted with the same payload text, whose
        // inner payload holds taskId and the task.
        JSONObject pending = host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data");
        assertEquals("TASK_ACT_CLICK", pending.getString("type"));
        assertEquals(pending.getString("payload"), lastEvent().getString("payload"));
        JSONObject payload = new JSONObject(pending.getString("payload")).getJSONObject("payload");
        assertEquals("direct", payload.getString("taskId"));
        assertEquals("555", payload.getJSONObject("task").getString("phone"));
        // The app's MainActivity is opened with action act_click.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("act_click", opened.getStringExtra("action"));
    }

    @Test
    public void notificationActionsDoActTapAndIgnore() throws Exception {
        save("t1", "{type:'REMINDER',note:'done me'}", now - MINUTE);
        save("t2", "{type:'CALL_FOLLOWUP',phone:'555'}", now - MINUTE);
        save("t3", "{type:'WHATSAPP_FOLLOWUP',phone:'555'}", now - MINUTE);
        save("t4", "{type:'EMAIL'}", now - MINUTE);
        checker("checkNow", "{}");

        // Done (action 1) removes the notification, completes the task and emits TASK_COMPLETED
        // without keeping a pending event.
        notification("\u23f0 Reminder").actions[1].actionIntent.send();
        host.pump();
        assertNull(notification("\u23f0 Reminder"));
        assertTrue(stored("t1").getBoolean("isCompleted"));
        assertEquals("TASK_COMPLETED", lastEvent().getString("type"));
        assertNull(host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data").opt("type"));

        // Act (action 0) completes the task, emits TASK_ACT_CLICK and keeps it pending, then opens
        // the app with the task id.
        notification("\ud83d\udcde Call Followup").actions[0].actionIntent.send();
        host.pump();
        assertTrue(stored("t2").getBoolean("isCompleted"));
        assertEquals("TASK_ACT_CLICK", lastEvent().getString("type"));
        assertEquals("TASK_ACT_CLICK", host.call("NativeSocket", "getPendingEvent", "{}").getJSONObject("data").getString("type"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("t2", opened.getStringExtra("taskId"));
        assertEquals("act_click", opened.getStringExtra("action"));

        // Tapping the notification body opens the app but leaves the task incomplete.
        notification("\ud83d\udcac WhatsApp Followup").contentIntent.send();
        host.pump();
        assertFalse(stored("t3").getBoolean("isCompleted"));
        assertEquals("TASK_NOTIFICATION_CLICK", lastEvent().getString("type"));
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("t3", opened.getStringExtra("taskId"));
        assertEquals("notification_click", opened.getStringExtra("action"));

        // Event count taken before Ignore, to show that Ignore emits none.
        int events = host.events().size();
        // Ignore (action 2) only dismisses: the task stays open, no event is emitted and no
        // activity starts.
        notification("\ud83d\udccb Task Reminder").actions[2].actionIntent.send();
        host.pump();
        assertNull(notification("\ud83d\udccb Task Reminder"));
        assertFalse(stored("t4").getBoolean("isCompleted"));
        assertEquals(events, host.events().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
