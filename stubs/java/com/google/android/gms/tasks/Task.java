/*
 * Stand-in for com.google.android.gms.tasks.Task from Google Play services Tasks
 * (play-services-tasks), which no registry here serves. Only the member the project uses:
 * FirebaseInstanceId.getInstanceId().addOnSuccessListener(...).
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /**
     * Adds a listener that is called on the main thread once the task has completed successfully
     * (right away, through the main thread's queue, if it already has).
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
