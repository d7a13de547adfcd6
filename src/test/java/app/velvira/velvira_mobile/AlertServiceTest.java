/*
 * Robolectric tests of AlertService against a local AlertServer serving a five-line alerts file,
 * whose line numbers are the alert ids. Each test saves settings in the "chashm" preferences,
 * builds the service with a ServiceController, then either starts it or calls syncAlerts directly,
 * and checks the ongoing notification, the worker thread, the saved cursor alerts_last_id and the
 * alerts posted.
 */
package app.velvira.velvira_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.AlertServer;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("chashm", Context.MODE_PRIVATE);
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);
    private ServiceController<AlertService> controller;
    private HttpServer server;
    private String origin;

    @Before
    public void startServer() throws Exception {
        Path alerts = Files.createTempFile("alerts", ".txt");
        alerts.toFile().deleteOnExit();
        // Ids by line: 1, 4 and 5 are fire, 2 is camera_offline:7 with a blank note, 3 is spoof;
        // only 5 carries created_at, in seconds.
        Files.write(alerts, String.join("\n",
            "{\"kind\":\"fire\",\"title\":\"آتش\",\"note\":\"قدیمی\"}",
            "{\"kind\":\"camera_offline:7\",\"note\":\" \"}",
            "{\"kind\":\"spoof\",\"title\":\"جعل\",\"note\":\"x\"}",
            "{\"kind\":\"fire\",\"title\":\"آتش\",\"note\":\"دوم\"}",
            "{\"kind\":\"fire\",\"title\":\"آتش\",\"note\":\"انبار\",\"created_at\":1700000000}"
        ).getBytes(StandardCharsets.UTF_8));
        // Port 0 takes a free port, read back below; "KEY" must match the saved notify_key, or the
        // server answers 401.
        server = AlertServer.start(0, "KEY", alerts);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        prefs.edit().putString("origin", origin).putString("notify_key", "KEY")
            .putString("alert_kinds", "camera_offline, fire").apply();
        controller = Robolectric.buildService(AlertService.class);
    }

    @After
    public void stop() {
        // Destroy comes first so any worker is interrupted and leaves its loop before the server's
        // port closes.
        controller.destroy();
        server.stop(0);
    }

    /** The start posts the ongoing notification and polls. */
    @Test
    public void startEntersForegroundAndWorkerSyncs() throws Exception {
        prefs.edit().putString("alerts_on", "1").putString("alerts_last_id", "0").apply();
        AlertService service = controller.create().startCommand(0, 1).get();

        assertNotNull(nm.getNotificationChannel("service"));
        assertNotNull(nm.getNotificationChannel("alerts"));
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the ongoing notification opens MainActivity on the "alerts" tab; alert
        // notifications instead carry "alert:<id>", as the later-sync test shows.
        Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("alerts", tap.getStringExtra("tab"));

        Thread worker = service.worker;
        assertTrue(worker.isAlive());
        controller.startCommand(0, 2);
        assertSame(worker, service.worker);
        // The worker syncs on its own thread, so this waits up to 100 × 100 ms = 10 s for the
        // cursor to reach 5.
        for (int i = 0; i < 100 && !"5".equals(prefs.getString("alerts_last_id", "")); i++) Thread.sleep(100);
        assertEquals("5", prefs.getString("alerts_last_id", ""));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithAlertsOffStopsAtOnce() {
        // Without alerts_on the switch reads off; the service still goes foreground first, which a
        // service started with startForegroundService must do, then stops itself with no worker.
        AlertService service = controller.create().startCommand(0, 1).get();
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, service.worker);
    }

    /** A cursor that is no number, as none, asks for the baseline: saved, nothing posted. */
    @Test
    public void firstSyncOnlySavesCursor() throws Exception {
        prefs.edit().putString("alerts_last_id", "none").apply();
        controller.create().get().syncAlerts();
        assertEquals("5", prefs.getString("alerts_last_id", ""));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void laterSyncPostsOneNotificationPerSelectedKind() throws Exception {
        // From cursor 0 all five alerts are new; spoof (3) is not in alert_kinds, and the three
        // fire alerts (1, 4, 5) make one notification.
        prefs.edit().putString("alerts_last_id", "0").apply();
        controller.create().get().syncAlerts();

        Map<String, Notification> byTab = new HashMap<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            byTab.put(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tab"), n);
        }
        assertEquals(2, byTab.size());
        // The fire notification is keyed by the newest id, 5; its text is that alert's note
        // followed by the count 3, and its when is created_at 1700000000 s × 1000.
        Notification fire = byTab.get("alert:5");
        assertEquals("آتش", fire.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("انبار (3 بار)", fire.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1700000000000L, fire.when);
        // camera_offline:7 matches the kind camera_offline; with no title and a blank note it gets
        // the default title and text.
        Notification camera = byTab.get("alert:2");
        assertEquals("هشدار", camera.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("برای دیدن تصویر و صحبت با بلندگو بزنید", camera.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("5", prefs.getString("alerts_last_id", ""));
    }

    @Test
    public void rejectedKeyTurnsAlertsOffAndStops() throws Exception {
        prefs.edit().putString("alerts_on", "1").putString("notify_key", "WRONG").apply();
        AlertService service = controller.create().get();
        // create() alone starts no worker, so running is set by hand to see syncAlerts clear it.
        service.running = true;
        // The wrong key gets 401, which must switch alerts off in the preferences, clear running
        // and stop the service.
        service.syncAlerts();
        assertEquals("0", prefs.getString("alerts_on", ""));
        assertFalse(service.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unsavedOriginSkipsSync() throws Exception {
        prefs.edit().remove("origin").putString("alerts_last_id", "2").apply();
        controller.create().get().syncAlerts();
        assertEquals("2", prefs.getString("alerts_last_id", ""));
    }

    @Test
    public void otherStatusKeepsCursor() throws Exception {
        // The extra path segment makes the server answer neither success nor rejection, so the
        // cursor must stay at 2.
        prefs.edit().putString("origin", origin + "/missing").putString("alerts_last_id", "2").apply();
        controller.create().get().syncAlerts();
        assertEquals("2", prefs.getString("alerts_last_id", ""));
        assertEquals(0, shadowOf(nm).size());
    }
}
