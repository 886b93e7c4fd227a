/*
 * Stand-in for android.support.v7.app.ActionBar from the Android support library (appcompat-v7),
 * which no registry here serves. It is what AppCompatActivity.getSupportActionBar() returns and
 * acts on the activity's framework action bar (android.app.ActionBar). It has only the members the
 * project calls.
 *
 * The framework bar is looked up on every call, because it only exists once the window decor is
 * installed and only if the theme has an action bar. While there is none, the calls do nothing.
 */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    private android.app.ActionBar bar() {
        return activity.getActionBar();
    }

    public void setIcon(Drawable icon) {
        android.app.ActionBar bar = bar();
        if (bar != null) {
            bar.setIcon(icon);
        }
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        android.app.ActionBar bar = bar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(showHome);
        }
    }

    public void setBackgroundDrawable(Drawable background) {
        android.app.ActionBar bar = bar();
        if (bar != null) {
            bar.setBackgroundDrawable(background);
        }
    }

    public void show() {
        android.app.ActionBar bar = bar();
        if (bar != null) {
            bar.show();
        }
    }

    public void hide() {
        android.app.ActionBar bar = bar();
        if (bar != null) {
            bar.hide();
        }
    }
}
