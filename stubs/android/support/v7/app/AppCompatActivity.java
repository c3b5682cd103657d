// Stand-in for appcompat-v7's AppCompatActivity, which no registry here serves:
// a plain android.app.Activity, enough for WebUpdaterActivity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty body, unlike the real AppCompatActivity, which adds support action bar and AppCompat theme
 * handling.
 */
public class AppCompatActivity extends Activity {
}
