/*
 * Stand-in for android.support.v7.app.AppCompatActivity from the Android support library
 * (appcompat-v7), which no registry here serves. It is a plain framework Activity; the two
 * AppCompat members the project calls work on the framework window and action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    public AppCompatActivity() {
    }

    /**
     * Requests the window feature from the framework window. Like
     * {@link Activity#requestWindowFeature(int)}, it has to be called before the content is set
     * (the project calls it before super.onCreate).
     */
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    /**
     * Never null: the returned bar forwards to the framework action bar
     * ({@link Activity#getActionBar()}) whenever the window has one.
     */
    public ActionBar getSupportActionBar() {
        // Never null here, unlike AppCompat, which gives null when the theme has no action bar.
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(this);
        }
        return supportActionBar;
    }
}
