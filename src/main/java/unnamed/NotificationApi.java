/*
 * Builds the app's two notification channels in three steps each and makes builders bound to a
 * channel; every call here needs API 26, which checkChannelApi guards by throwing below it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The two notification channels, "service" and "alerts", and builders on them (API 26 and up). */
public final class NotificationApi {
    private NotificationApi() {}

    public static void checkChannelApi() {
        // NotificationChannel and the channel form of the Notification.Builder constructor do not
        // exist below API 26, so callers check first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Notification channels need API level 26");
        }
    }

    /** The ongoing service notification's channel: low importance, so it stays silent. */
    public static NotificationChannel newServiceChannel() {
        return new NotificationChannel("service", "سرویس هشدار", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureServiceChannel(NotificationChannel channel) {
        channel.setDescription("اعلان ثابت دریافت هشدارها");
    }

    public static void finishServiceChannel(NotificationChannel channel) {
        // Hides the launcher badge for the ongoing service notification.
        channel.setShowBadge(false);
    }

    /** The alerts' channel: high importance, as PRIORITY_HIGH is before API 26. */
    public static NotificationChannel newAlertsChannel() {
        return new NotificationChannel("alerts", "هشدارها", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureAlertsChannel(NotificationChannel channel) {
        channel.setDescription("هشدارهای مجموعه");
    }

    public static void finishAlertsChannel(NotificationChannel channel) {
        // Importance and vibration are fixed once a channel is registered, so this step must run
        // before NotificationManager.createNotificationChannel.
        channel.enableVibration(true);
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
