package app.velvira.velvira_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("app.velvira.velvira_mobile");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Job 3: the manifest registers BootReceiver for the boot broadcast. */
    @Test
    public void bootStartsAlertService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Job 6: the launch asks for the notification permission and, once granted, starts the service. */
    @Test
    public void launchStartsAlertServiceOnceGranted() {
        MainActivity activity = launch().get();
        assertEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(71, new String[] { NOTIFY }, new int[] { 0 });
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity denied = launch().get();
        denied.onRequestPermissionsResult(71, new String[] { NOTIFY }, new int[] { -1 });
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 5: each callback gets exactly one answer. */
    @Test
    public void requestPermissionAnswersEachCallbackOnce() {
        MainActivity activity = launch().get();
        List<String> answers = new ArrayList<>();
        activity.requestPermission("android.permission.CAMERA", granted -> answers.add("first " + granted));
        activity.requestPermission("android.permission.CAMERA", granted -> answers.add("second " + granted));
        activity.onRequestPermissionsResult(71, new String[0], new int[0]);
        activity.onRequestPermissionsResult(71, new String[0], new int[0]);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        activity.requestPermission("android.permission.CAMERA", granted -> answers.add("third " + granted));
        assertEquals(List.of("first false", "second false", "third true"), answers);
    }

    /** Job 4: a later notification tap replaces the running activity's intent. */
    @Test
    public void newIntentReplacesTab() {
        ActivityController<MainActivity> controller = launch();
        controller.newIntent(new Intent().putExtra("tab", "alert:5"));
        assertEquals("alert:5", controller.get().getIntent().getStringExtra("tab"));
    }
}
