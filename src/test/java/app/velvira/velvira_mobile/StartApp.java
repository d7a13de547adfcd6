/*
 * Runs the app by hand under Robolectric against the alerts server named by the origin and key
 * system properties, and prints what it posts. The service is built from the start intent the
 * launch recorded, because Robolectric records started services but does not run them.
 */
package app.velvira.velvira_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, its host here; not one of the tests (README). Saves the
 * settings that the rest of the app would, opens the app, taps Allow, starts the service that the
 * app asked for, then prints each notification it posts for -Dseconds (default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor settings = app.getSharedPreferences("chashm", Context.MODE_PRIVATE).edit()
            .putString("origin", System.getProperty("origin"))
            .putString("notify_key", System.getProperty("key"))
            .putString("alerts_on", "1");
        // Without -Dkinds, alert_kinds stays unset.
        if (System.getProperty("kinds") != null) settings.putString("alert_kinds", System.getProperty("kinds"));
        settings.apply();

        AppStartTest.answer(AppStartTest.launch().get(), "android.permission.POST_NOTIFICATIONS", PackageManager.PERMISSION_GRANTED);
        ServiceController<AlertService> service =
            Robolectric.buildService(AlertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Set<Notification> shown = new HashSet<>();
        // -Dseconds is in seconds, so the default 60 runs 60000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // The manager returns every posted notification each pass; add fails for one
                // already printed, so each prints once.
                if (!shown.add(n)) continue;
                System.out.println(n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " | tab "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tab"));
            }
            // Polls twice a second; the service posts from its worker thread meanwhile.
            Thread.sleep(500);
        }
        service.destroy();
    }
}
