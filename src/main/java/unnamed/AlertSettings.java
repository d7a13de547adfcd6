/*
 * Reads the alerts switch from the private "chashm" preferences and starts AlertService in the way
 * the running API level requires.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.velvira.velvira_mobile.AlertService;

/** The alerts switch in the "chashm" settings, and the start of the alert service. */
public final class AlertSettings {
    private AlertSettings() {}

    /** Alerts are on when "alerts_on" holds "1"; AlertService writes "0" to turn them off. */
    public static boolean isAlertsEnabled(Context context) {
        // A missing key reads as "0", so alerts stay off until exactly "1" is saved.
        return "1".equals(context.getSharedPreferences("chashm", Context.MODE_PRIVATE).getString("alerts_on", "0"));
    }

    /** Starts AlertService, as a foreground service from API 26. */
    public static void startAlertService(Context context) {
        Intent intent = new Intent(context, AlertService.class);
        // From API 26 the service must then call startForeground within a few seconds, or the
        // system ends the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
