/*
 * Stand-in for com.tencent.android.tpush.XGPushManager from the Tencent XG push SDK, which no
 * registry here serves. It never reaches a network.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XGPushManager {

    private static final String TAG = "XGPushManager";

    XGPushManager() {
    }

    /**
     * Registers asynchronously: on a worker thread it makes the device token if there is none yet
     * (XGPushConfig.getToken returns it from then on) and then tells the app's
     * XGPushBaseReceiver through a FEEDBACK broadcast, which calls onRegisterResult with error
     * code 0.
     */
    public static void registerPush(Context context) {
        final Context app = context.getApplicationContext();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String token = XGPushConfig.obtainToken(app);
                if (XGPushConfig.debug) {
                    Log.d(TAG, "registered, token " + token);
                }
                Intent feedback = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                        .setPackage(app.getPackageName())
                        .putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.FEEDBACK_REGISTER)
                        .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
                app.sendBroadcast(feedback);
            }
        }, "XGPushManager");
        worker.setDaemon(true);
        worker.start();
    }
}
