/*
 * Stand-in for com.google.android.gms.common.ConnectionResult from Google Play services
 * (play-services-basement), which no registry here serves. Only the status code the project
 * compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services is available (the value of the real constant). */
    public static final int SUCCESS = 0;

    /**
     * Private in this stub; the real class has public constructors.
     */
    private ConnectionResult() {
    }
}
