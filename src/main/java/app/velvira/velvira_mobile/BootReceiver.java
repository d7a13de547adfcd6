package app.velvira.velvira_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlertSettings;

/** Starts the alert service again after the device boots. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the start is swallowed, so the boot broadcast never crashes the app.
        try {
            AlertSettings.startAlertService(context);
        } catch (Exception ignored) {
            // Starting the service may fail here — just skip, the user
            // can re-enable alerts manually.
        }
    }
}
