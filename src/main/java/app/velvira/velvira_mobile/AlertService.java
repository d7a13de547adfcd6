/*
 * Runs a foreground service that keeps a worker thread polling the server for alerts and turns new
 * ones into device notifications. onStartCommand registers the service and alert channels on API
 * 26+, posts the ongoing service notification, then either stops when alerts are disabled or
 * starts a single worker guarded by the running flag. syncAlerts reads the server origin, device
 * key and last-seen id from the "chashm" preferences, fetches newer alerts, groups them by kind
 * prefix and posts one notification per selected kind. The saved cursor moves forward after each
 * 200 response, so the next call asks only for later alerts; onDestroy clears running and
 * interrupts the worker.
 */
package app.velvira.velvira_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertSettings;
import unnamed.CollectionSizes;
import unnamed.ForegroundStarter;
import unnamed.NotificationApi;
import unnamed.StringHelpers;
import unnamed.TaskRunnable;

/**
 * Foreground service that polls the server for new alerts and shows them
 * as notifications on the device. It also creates the two notification
 * channels it uses.
 */
public final class AlertService extends Service {
    /**
     * Id of the ongoing service notification, passed to startForeground below API 34.
     */
    private static final int SERVICE_NOTIF_ID = 11;
    /**
     * Base for alert notification ids and their PendingIntent request codes; adding the low 12
     * bits of a kind's hash gives values from 2000 to 6095.
     */
    private static final int ALERT_NOTIF_BASE_ID = 2000;
    /**
     * Used when no alert_kinds preference is saved; each entry is trimmed and compared with the
     * part of an alert's kind before the first colon.
     */
    private static final String DEFAULT_ALERT_KINDS = "no_parking,camera_offline,fire,spoof";

    /**
     * Stops repeated start commands from creating a second worker; volatile so a change made on
     * one thread is visible to the others.
     */
    public volatile boolean running = false;
    public Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; both are created on each start command,
        // before any notification refers to the "service" or "alerts" channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationApi.checkChannelApi();
            NotificationChannel serviceChannel = NotificationApi.newServiceChannel();
            NotificationApi.configureServiceChannel(serviceChannel);
            NotificationApi.finishServiceChannel(serviceChannel);
            nm.createNotificationChannel(serviceChannel);

            NotificationApi.checkChannelApi();
            NotificationChannel alertChannel = NotificationApi.newAlertsChannel();
            NotificationApi.configureAlertsChannel(alertChannel);
            NotificationApi.finishAlertsChannel(alertChannel);
            nm.createNotificationChannel(alertChannel);
        }

        // Built before the foreground call so the service has a notification to show; tapping it
        // opens the alerts tab with request code 0.
        Notification serviceNotification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationApi.newBuilder(this, "service")
            : new Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stat_eye)
            .setContentTitle("چشم عقاب")
            .setContentText("دریافت هشدارهای مجموعه فعال است")
            .setOngoing(true)
            .setContentIntent(alertIntent("alerts", 0))
            .build();

        // API 34 and up goes through ForegroundStarter; older versions call startForeground
        // directly with SERVICE_NOTIF_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundStarter.start(this, serviceNotification);
        } else {
            startForeground(SERVICE_NOTIF_ID, serviceNotification);
        }

        // The foreground start above happens even when alerts are off, and the service then stops
        // itself; START_NOT_STICKY keeps the system from recreating it.
        if (!AlertSettings.isAlertsEnabled(this)) {
            // Alerts are turned off — nothing to (re)start.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first start command with alerts on creates a worker; later ones just return
        // START_STICKY while running stays true.
        if (!running) {
            running = true;
            worker = new Thread(new TaskRunnable(0, this));
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first, and interrupt makes a worker blocked in sleep or wait get an
        // InterruptedException.
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    /** PendingIntent that opens MainActivity on a given initial tab
     *  ("alerts" for the alerts tab, "alert:<id>" for a specific alert). */
    public PendingIntent alertIntent(String page, int requestCode) {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which receives the new
        // "tab" extra through onNewIntent.
        Intent i = new Intent(this, MainActivity.class)
            .putExtra("tab", page)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the same
        // request code, so each kind's notification opens its latest alert id; a mutability flag
        // is required from API 31.
        return PendingIntent.getActivity(
            this,
            requestCode,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** Fetches alerts newer than the saved cursor and shows one
     *  notification per alert kind the user selected; other kinds are
     *  ignored. */
    public void syncAlerts() throws IOException, JSONException {
        SharedPreferences prefs = getSharedPreferences("chashm", Context.MODE_PRIVATE);
        String origin = prefs.getString("origin", null);
        // Without a saved origin or device key there is nothing to call, so the method returns
        // without touching the cursor.
        if (origin == null) return;
        String deviceKey = prefs.getString("notify_key", null);
        if (deviceKey == null) return;
        String cursor = prefs.getString("alerts_last_id", "");
        // If toLongOrNull yields null for the saved cursor, after stays null and the request below
        // becomes a sync request instead of an incremental one.
        Long after = cursor != null ? StringHelpers.toLongOrNull(cursor) : null;

        // Example: a cursor of 42 gives the query after=42&limit=20; with no usable cursor the
        // query is sync=1.
        String url = origin
            + "/api/v1/mobile/alerts?"
            + (after == null ? "sync=1" : "after=" + after + "&limit=20");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("X-Device-Key", deviceKey);
        conn.setRequestProperty("Accept", "application/json");

        try {
            // getResponseCode performs the request; any IOException from it, or a timeout set
            // above, goes to the caller, and the finally block still disconnects.
            int code = conn.getResponseCode();
            // The device key was rejected: turn alerts off and stop.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.edit().putString("alerts_on", "0").apply();
                running = false;
                stopSelf();
                return;
            }
            // Any other non-200 status leaves the cursor unchanged, so the same range is asked for
            // again on the next call.
            if (code != HttpURLConnection.HTTP_OK) return;
            String body;
            // Explicit charset instead of the device's platform default.
            try (
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8),
                    8192
                )
            ) {
                // Reads the whole body in 8192-char chunks until read returns -1.
                StringWriter sw = new StringWriter();
                char[] buf = new char[8192];
                int n;
                while ((n = reader.read(buf)) >= 0) sw.write(buf, 0, n);
                body = sw.toString();
            }

            JSONObject root = new JSONObject(body);
            JSONArray data = root.optJSONArray("data");
            // If the response has no last_id, the cursor keeps its old value, or becomes 0 on a
            // first sync.
            long newLast = root.optLong("last_id", after != null ? after : 0);

            // First-ever sync (no saved cursor yet) only establishes the
            // baseline above — never notifies: a brand-new installation
            // shouldn't get one popup per historical alert row already
            // sitting in the database.
            if (after != null && data != null) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                String rawKinds = prefs.getString("alert_kinds", DEFAULT_ALERT_KINDS);
                List<String> parts = StringHelpers.split(rawKinds, ",");

                // Trim whitespace and space characters around each kind.
                List<String> kinds = new ArrayList<>(parts.size());
                for (String part : parts) {
                    int start = 0;
                    int end = part.length();
                    while (start < end
                        && (Character.isWhitespace(part.charAt(start)) || Character.isSpaceChar(part.charAt(start)))) {
                        start++;
                    }
                    while (end > start
                        && (Character.isWhitespace(part.charAt(end - 1)) || Character.isSpaceChar(part.charAt(end - 1)))) {
                        end--;
                    }
                    kinds.add(part.substring(start, end));
                }
                // An empty kinds list leaves the immutable empty set, so no alert matches; one
                // kind uses a singleton set; more go into a LinkedHashSet sized for their count.
                Set<String> wanted = Collections.emptySet();
                if (kinds.size() == 1) {
                    wanted = Collections.singleton(kinds.get(0));
                } else if (kinds.size() > 1) {
                    wanted = new LinkedHashSet<>(CollectionSizes.mapCapacity(kinds.size()));
                    wanted.addAll(kinds);
                }

                // The first alert of each kind in the response drives the
                // notification's content; further alerts of the same kind
                // just bump that notification's count. notify() below uses
                // one id per kind, so only one notification per kind is
                // visible at a time.
                Map<String, JSONObject> newestByKind = new LinkedHashMap<>();
                Map<String, Integer> countByKind = new HashMap<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject alert = data.getJSONObject(i);
                    // Group by the part of "kind" before the first ":".
                    String kind = alert.optString("kind", "");
                    // Example: "fire:zone2" becomes "fire"; a kind without a colon is used whole,
                    // and a missing kind becomes "".
                    int colon = kind.indexOf(":");
                    if (colon != -1) kind = kind.substring(0, colon);
                    if (!wanted.contains(kind)) continue;
                    // Example: alerts of kinds fire, fire:zone2 and spoof give newestByKind
                    // fire→first fire alert, spoof→spoof alert, and counts fire=2, spoof=1.
                    if (!newestByKind.containsKey(kind)) newestByKind.put(kind, alert);
                    Integer prev = countByKind.get(kind);
                    countByKind.put(kind, (prev != null ? prev : 0) + 1);
                }

                for (Map.Entry<String, JSONObject> entry : newestByKind.entrySet()) {
                    String kind = entry.getKey();
                    JSONObject alert = entry.getValue();
                    long aid = alert.optLong("id");
                    String note = alert.optString("note", "");
                    // A count of 3 appends " (3 بار)" to the text and a count of 1 appends
                    // nothing; a blank note is replaced by the fixed tap hint.
                    int count = countByKind.containsKey(kind) ? countByKind.get(kind) : 1;
                    String text =
                        (StringHelpers.isBlank(note)
                            ? "برای دیدن تصویر و صحبت با بلندگو بزنید"
                            : note) +
                        (count > 1 ? " (" + count + " بار)" : "");

                    Notification.Builder n = (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? NotificationApi.newBuilder(this, "alerts")
                            : new Notification.Builder(this)
                    )
                        .setSmallIcon(R.drawable.ic_stat_eye)
                        .setContentTitle(alert.optString("title", "هشدار"))
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setWhen(alert.optLong("created_at", System.currentTimeMillis() / 1000) * 1000)
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setContentIntent(alertIntent("alert:" + aid, ALERT_NOTIF_BASE_ID + (kind.hashCode() & 0xfff)));
                    // Below API 26 there are no channels, so high priority is set on the builder
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        n.setPriority(Notification.PRIORITY_HIGH);
                    }
                    // The same id serves as the PendingIntent request code and the notify id, so a
                    // later sync with this kind replaces both the visible notification and the
                    // alert it opens.
                    nm.notify(ALERT_NOTIF_BASE_ID + (kind.hashCode() & 0xfff), n.build());
                }
            }

            // Saved on each 200 response, including a first sync that showed nothing, which sets
            // the baseline for later after= requests.
            prefs.edit().putString("alerts_last_id", String.valueOf(newLast)).apply();
        } finally {
            // Runs on every exit, including the 401 and non-200 returns and JSON parse errors.
            conn.disconnect();
        }
    }
}
