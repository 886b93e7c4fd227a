/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult from Firebase Instance ID
 * (firebase-iid), which no registry here serves. It carries the token that
 * FirebaseInstanceId.getInstanceId() hands out.
 */
package com.google.firebase.iid;

/**
 * The real interface also has getId(), which this stub lacks.
 */
public interface InstanceIdResult {
    /** The registration token of this app install. */
    String getToken();
}
