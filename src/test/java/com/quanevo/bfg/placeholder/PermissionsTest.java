/*
 * Robolectric tests that take a launched GameActivity through three paths: runtime permission
 * answers, a reminder alarm set when the game leaves the foreground, and the advertising-id lookup
 * plus an HTTP request made through RequestToServer. Each result is read back from Robolectric
 * shadows or from a local JDK HttpServer, so no system service or outside host is reached.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quanevo.bfg.placeholder.notifications.ReminderReceiver;
import com.quanevo.bfg.placeholder.server.RequestToServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Builds a PermissionCallback that appends one word per answer to the list it is given.
     * Sharing one list across several requests records the order of every answer, and both boolean
     * callbacks return false.
     */
    private static PermissionCallback recorder(List<String> answers) {
        return new PermissionCallback() {
            @Override public void onPermissionsGranted() { answers.add("granted"); }
            @Override public boolean onPermissionDisabled(String permission) { answers.add("disabled"); return false; }
            @Override public boolean onPermissionPreviouslyDenied(String permission) { answers.add("previously denied"); return false; }
        };
    }

    @Test
    public void permissionsAreAskedAndAnswered() throws Exception {
        GameActivity activity = Launcher.launch();
        List<String> answers = new ArrayList<>();
        // Nothing is granted yet, so the first request must reach the system dialog and ask for
        // exactly CAMERA.
        activity.mPermissions.getPermission(CAMERA, recorder(answers));
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The denial is fed back by hand with Permission.REQUEST_CODE. With no rationale flag set,
        // the test expects it to be reported as disabled.
        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        // With the rationale flag set, the next request counts as a repeat after a denial and is
        // expected to report previously denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.mPermissions.getPermission(CAMERA, recorder(answers));
        // The grant is made on the shadow as well as in the result array. That way the third
        // request finds CAMERA already held, and both the result and that request add granted.
        shadowOf(activity).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.mPermissions.getPermission(CAMERA, recorder(answers));
        assertEquals(Arrays.asList("disabled", "previously denied", "granted", "granted"), answers);
    }

    @Test
    public void aReminderIsScheduledInTheBackgroundAndCancelledOnReturn() throws Exception {
        GameActivity activity = Launcher.launch();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // No alarm may exist while the game is in the foreground, and pausing and stopping must
        // schedule one.
        assertNull(alarms.getNextScheduledAlarm());
        Launcher.controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent is unwrapped through its shadow to get the Intent it would
        // deliver, which must target ReminderReceiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());

        Context app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the application context instead of waiting for the
        // alarm time. The notification it posts must open GameActivity when tapped.
        new ReminderReceiver().onReceive(app, fired);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("CC5", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        PendingIntent open = notification.contentIntent;
        assertEquals(GameActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

        // Returning to the foreground must cancel the alarm.
        Launcher.controller.start();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theAdvertisingIdIsSentToTheStudio() throws Exception {
        GameActivity activity = Launcher.launch();
        // no Google Play services here: the id lookup answers "false"
        GameActivity.GetGAIDTask task = activity.new GetGAIDTask();
        // doInBackground is called directly on a separate executor thread, bypassing
        // AsyncTask.execute, so Future.get hands back its string result.
        assertEquals("false", Executors.newSingleThreadExecutor().submit(() -> task.doInBackground()).get());

        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> queries = new ArrayList<>();
        server.createContext("/dev/index.php", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "counted".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            RequestToServer request = new RequestToServer();
            // The AsyncTask runs on its own executor so the test can block on get, for five
            // seconds at most.
            request.executeOnExecutor(Executors.newSingleThreadExecutor(), base + "/dev/index.php?idfa_counter=abc&idfa_platform=google");
            assertEquals("counted", request.get(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("idfa_counter=abc&idfa_platform=google"), queries);
            // No context matches this path, so the JDK server answers 404. RequestToServer is then
            // expected to return null rather than throw.
            RequestToServer missing = new RequestToServer();
            missing.executeOnExecutor(Executors.newSingleThreadExecutor(), base + "/nothing");
            assertNull(missing.get(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
