/*
 * Stand-in for android.support.v4.app.ActivityCompat from the Android support library
 * (support-compat), which no registry here serves. Both members go to the framework permission
 * APIs.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Shows the runtime-permission prompt (API 23 and later). Before API 23 permissions are
     * granted at install time, so there is nothing to ask for.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 no result callback follows, unlike the support library.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
