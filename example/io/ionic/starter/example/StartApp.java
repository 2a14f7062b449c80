package io.ionic.starter.example;

import android.app.Notification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as a user runs it, under Robolectric with the Host stand-in playing the phone: launches
 * MainActivity, posts each web layer call of a JSON-lines file ({"pluginId", "methodName", "options"}) to
 * the bridge exactly as the web layer does, prints each answer, each event sent to the web layer and each
 * notification posted, then keeps the app running the given number of seconds.
 * Run: mvn -B -q test-compile exec:exec@start -Dcalls=FILE -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Host host;
    private int shownMessages;
    private final Set<String> shownNotifications = new HashSet<>();

    /**
     * The first argument is the calls file and the second the seconds to keep running (0 when left
     * out). Both travel as system properties because JUnit builds the test class itself.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        System.setProperty("seconds", args.length > 1 ? args[1] : "0");
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exits with 1 when the test failed, after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        host = new Host();
        System.out.println("started MainActivity with plugins NativeStorage, TaskChecker, NativeSocket");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; every other line must be one JSON object.
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            System.out.println("call    " + line);
            JSONObject options = call.optJSONObject("options");
            // A call without options is posted with "{}".
            host.call(call.getString("pluginId"), call.getString("methodName"), options != null ? options.toString() : "{}");
            show();
        }
        // Runs in 500 ms steps and prints after each one; 3 seconds makes 6 steps.
        for (long ms = Long.parseLong(System.getProperty("seconds")) * 1000; ms > 0; ms -= 500) {
            host.runFor(500);
            show();
        }
    }

    private void show() {
        // Prints only the messages after shownMessages, so nothing is printed twice.
        for (JSONObject message : host.toWeb.subList(shownMessages, host.toWeb.size())) {
            System.out.println(("addListener".equals(message.optString("methodName")) ? "event   " : "answer  ") + message);
        }
        shownMessages = host.toWeb.size();
        for (Notification n : host.notifications()) {
            StringBuilder line = new StringBuilder("notify  " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) {
                for (Notification.Action action : n.actions) line.append(" [").append(action.title).append("]");
            }
            // getAllNotifications returns every notification each time, so each distinct line is
            // printed only once.
            if (shownNotifications.add(line.toString())) System.out.println(line);
        }
    }
}
