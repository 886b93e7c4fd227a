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

    private GCMRegistrar() {
    }

    /**
     * Whether the app has recorded that the device is registered on its server. Nothing in the
     * project records it, so this answers false and the app registers every time.
     */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Unlike gcm.jar, no expiry time is checked here, so a stored true flag never goes stale.
        return prefs.getBoolean(PROPERTY_ON_SERVER, false);
    }
}
