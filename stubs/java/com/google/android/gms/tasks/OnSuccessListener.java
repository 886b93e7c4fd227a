/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener from Google Play services Tasks
 * (play-services-tasks), which no registry here serves. Called with a Task's result once it has
 * completed successfully.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
