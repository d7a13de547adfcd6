package app.velvira.velvira_mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import unnamed.AlertSettings;
import unnamed.BaseActivity;
import unnamed.ResultCallback;

public final class MainActivity extends BaseActivity {
    /** Permission callback waiting on onRequestPermissionsResult. */
    public ResultCallback pendingCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile boolean running;
    public Thread thread;

    /**
     * If the permission is already granted, then runs at once. Otherwise any earlier waiting
     * callback is answered false before being replaced, so each callback gets exactly one answer.
     */
    public final void requestPermission(String permission, ResultCallback then) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            then.onResult(true);
            return;
        }
        ResultCallback cb = this.pendingCallback;
        if (cb != null) cb.onResult(false);
        this.pendingCallback = then;
        requestPermissions(new String[] { permission }, 71);
    }

    /** The app's start sets the alerts going; from API 33 that waits for the notification permission. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission("android.permission.POST_NOTIFICATIONS", granted -> {
                if (granted) AlertSettings.startAlertService(this);
            });
        } else {
            AlertSettings.startAlertService(this);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so getIntent returns the latest "tab" extra.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 71) {
            ResultCallback cb = this.pendingCallback;
            // An empty result array, as from an interrupted request, counts as a denial.
            if (cb != null) cb.onResult(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            this.pendingCallback = null;
        }
    }
}
