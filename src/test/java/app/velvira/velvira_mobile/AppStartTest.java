/*
 * Robolectric tests of the app's entry points: the boot broadcast, the launcher start with its
 * notification-permission request, MainActivity.requestPermission's callbacks, and a new intent.
 * launch opens MainActivity from the manifest's launcher intent, and answer plays the system's
 * reply to the pending permission request; StartApp reuses both.
 */
package app.velvira.velvira_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the app from its launcher entry in the manifest. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.velvira.velvira_mobile");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Answers the activity's open permission request as the system does after the user's tap. */
    static void answer(MainActivity activity, String permission, int result) {
        // getNextStartedActivityForResult takes the oldest pending request off the queue, so each
        // call answers one request, in order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply carries the granted or denied result in the same extras the system's
        // permission screen returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    /** The manifest registers BootReceiver for the boot broadcast. */
    @Test
    public void bootStartsAlertService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so it must be idled before the started service is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The launch asks for the notification permission and, once granted, starts the service. */
    @Test
    public void launchStartsAlertServiceOnceGranted() {
        MainActivity activity = launch().get();
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Before the answer nothing is started: the service waits for the grant.
        assertNull(shadowOf(app).getNextStartedService());
        answer(activity, NOTIFY, PackageManager.PERMISSION_GRANTED);
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // getNextStartedService above took the first start off the queue, so null here means the
        // denied second launch started nothing.
        answer(launch().get(), NOTIFY, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Each callback gets exactly one answer. A request made while another waits is
     * cancelled by the system with an empty result.
     */
    @Test
    public void requestPermissionAnswersEachCallbackOnce() {
        String camera = "android.permission.CAMERA";
        MainActivity activity = launch().get();
        // The launch's own notification request is answered first so it no longer waits when the
        // camera requests begin.
        answer(activity, NOTIFY, PackageManager.PERMISSION_DENIED);
        List<String> answers = new ArrayList<>();
        activity.requestPermission(camera, granted -> answers.add("first " + granted));
        activity.requestPermission(camera, granted -> answers.add("second " + granted));
        // This grant reaches no callback as true: the expected list below ends both earlier
        // requests false.
        answer(activity, camera, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(camera);
        // With the permission now held, the third request is answered true at once, with no reply
        // needed from the system.
        activity.requestPermission(camera, granted -> answers.add("third " + granted));
        assertEquals(List.of("first false", "second false", "third true"), answers);
    }

    /** A later notification tap replaces the running activity's intent. */
    @Test
    public void newIntentReplacesTab() {
        ActivityController<MainActivity> controller = launch();
        // "alert:5" is the tab form an alert notification carries, as AlertServiceTest checks.
        controller.newIntent(new Intent().putExtra("tab", "alert:5"));
        assertEquals("alert:5", controller.get().getIntent().getStringExtra("tab"));
    }
}
