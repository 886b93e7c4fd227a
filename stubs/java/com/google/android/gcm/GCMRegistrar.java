/*
 * Stand-in for com.google.android.gcm.GCMRegistrar from the old GCM client helper library
 * (gcm.jar), which no registry here serves. It keeps its state only locally, in the same
 * SharedPreferences the real library uses ("com.google.android.gcm"), and never reaches a
 * network.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";

    private GCMRegistrar() {
    }

    /**
     * Whether the app has recorded that the device is registered on its server and that record
     * has not expired. Nothing in the project records it, so this answers false and the app
     * registers every time.
     */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean(PROPERTY_ON_SERVER, false);
        if (registered) {
            long expiration = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (System.currentTimeMillis() > expiration) {
                return false;
            }
        }
        return registered;
    }
}
