/*
 * Puts a service in the foreground with its notification under id 11, typed as data sync.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start from API 34, which needs the service type that the manifest declares. */
public final class ForegroundStarter {
    /** The same id as AlertService's ongoing notification. */
    private static final int SERVICE_NOTIF_ID = 11;

    private ForegroundStarter() {}

    public static void start(Service service, Notification notification) {
        // This three-argument form exists from API 29; earlier levels need the two-argument call.
        service.startForeground(SERVICE_NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
