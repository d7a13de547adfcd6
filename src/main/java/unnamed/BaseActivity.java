package unnamed;

import android.app.Activity;

/** The app's base activity; MainActivity uses only Activity's own API. */
public abstract class BaseActivity extends Activity {
}
