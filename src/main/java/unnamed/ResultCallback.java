/*
 * Receives once whether a requested permission was granted.
 */
package unnamed;

/** The answer to a permission request. */
public interface ResultCallback {
    void onResult(boolean granted);
}
