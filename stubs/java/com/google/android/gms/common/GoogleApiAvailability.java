/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability from Google Play services
 * (play-services-base), which no registry here serves. The push stand-ins need no Play services,
 * so it always reports them available and the app takes its FCM path.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always {@link ConnectionResult#SUCCESS}. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The real method prompts the user to install or update Play services. Since this stand-in
     * always reports them available there is nothing to do. (The real one returns a Task; the
     * project ignores it.)
     */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
