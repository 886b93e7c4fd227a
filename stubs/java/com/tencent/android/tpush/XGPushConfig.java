/*
 * Stand-in for com.tencent.android.tpush.XGPushConfig from the Tencent XG push SDK, which no
 * registry here serves. It never reaches a network: the device token is made locally by
 * XGPushManager.registerPush (a random value, once per install) and kept in this app's
 * SharedPreferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {

    private static final String PREFS = "com.tencent.android.tpush.XGPushConfig";
    private static final String KEY_TOKEN = "token";

    static volatile boolean debug;

    XGPushConfig() {
    }

    /** Turns the stand-in's log output on or off. */
    public static void enableDebug(Context context, boolean debug) {
        XGPushConfig.debug = debug;
    }

    /** The device token, or null until XGPushManager.registerPush has made one. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    /** Returns the token, making and storing one first if there is none yet. */
    static synchronized String obtainToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
