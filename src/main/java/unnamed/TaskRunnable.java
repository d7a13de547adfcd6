/*
 * Runs one of a worker thread's jobs, chosen by a number; job 0 calls AlertService.syncAlerts and
 * sleeps 15 seconds after each call while the service's running flag holds.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;

import app.velvira.velvira_mobile.AlertService;

/** A worker's task, picked by its number: 0 is the alert poll loop of an AlertService. */
public final class TaskRunnable implements Runnable {
    private static final long POLL_INTERVAL_MS = 15000;

    private final int task;
    private final Object target;

    public TaskRunnable(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    @Override
    public void run() {
        switch (task) {
            case 0:
                // target must be an AlertService here, or the cast throws ClassCastException.
                pollAlerts((AlertService) target);
                break;
            default:
                throw new IllegalArgumentException("Unknown task " + task);
        }
    }

    /** Syncs until the service stops running; a failed round is retried on the next one. */
    private static void pollAlerts(AlertService service) {
        // running is read once a round, so clearing it ends the loop only after the current sleep,
        // unless the thread is interrupted.
        while (service.running) {
            try {
                // Any other exception leaves run and ends the thread.
                service.syncAlerts();
            } catch (IOException | JSONException e) {
                // The next round asks again.
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // onDestroy interrupts the worker to end the loop.
                return;
            }
        }
    }
}
