/*
 * Shows a dialog that cannot be cancelled and carries the push-notification message from the
 * intent extras, with a Close button and, unless "NoEventViewMode" is true, a View button. View
 * sets the Toolkit single-view and event-view flags, clears inPushNotificationPlay and opens
 * PushNotificationPlayActivity with the same extras, ServerIndex set to -1. Close only finishes
 * the activity. The activity registers itself as the application's current activity and clears
 * that record on pause and destroy.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

public class PushNotificationAlertActivity extends Activity {

    private NuApplication app;
    private Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION,
                0) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        app = (NuApplication) getApplication();

        bundle = getIntent().getExtras();

        // The alert is flagged in Toolkit only during a normal logged-in session, not during
        // playback login or single view.
        if(Toolkit.islogin && !Toolkit.isPlaybackLogin && !Toolkit.isSingleView)
            Toolkit.rcvPushNotificationAlert = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(PushNotificationAlertActivity.this);
        builder.setTitle("Push Notification Event Message");

        // The icon depends on the package type; any type not listed here gets no icon from this
        // code.
        if (NuApplication.packageType == NuApplication.NUUO_IVIEWER) {
            builder.setIcon(R.drawable.icon);
        } else if (NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) {
            builder.setIcon(R.drawable.inologo_icon);
        } else if (NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE) {
            builder.setIcon(R.drawable.inetgear_icon);
        } else if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) {
            builder.setIcon(R.drawable.idlink_icon);
        }

        // The intent must carry extras containing a "Message" string, because the bundle is read
        // directly here.
        builder.setMessage(bundle.getString("Message"));
        builder.setCancelable(false);

        // getBoolean returns false for a missing key, so the View button appears unless the flag
        // is explicitly true.
        if(!bundle.getBoolean("NoEventViewMode")) {
            builder.setPositiveButton("View", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();

                    Toolkit.isSingleView = true;
                    Toolkit.inEventViewMode = true;
                    Toolkit.inPushNotificationPlay = false;

                    Intent intent = new Intent(getBaseContext(), PushNotificationPlayActivity.class);
                    // Gives each launch intent a different random action string.
                    intent.setAction("" + Math.random());
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // Overwrites any ServerIndex the notification carried with -1 in the forwarded
                    // extras.
                    bundle.putInt("ServerIndex", -1);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();

        NuApplication.setCurrentActivity(PushNotificationAlertActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.resetCurrentActivity(PushNotificationAlertActivity.this);
        // Releases any portrait lock set in onCreate or onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        app.resetCurrentActivity(PushNotificationAlertActivity.this);
    }
}
