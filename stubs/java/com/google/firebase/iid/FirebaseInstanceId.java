/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId from Firebase Instance ID
 * (firebase-iid), which no registry here serves.
 *
 * It never reaches a network. The token is made once per install (a random UUID) and kept in
 * this app's SharedPreferences, so the same token comes back after a restart. getInstanceId()
 * makes or reads it on a worker thread and then calls the success listeners on the main thread,
 * like the real task does.
 *
 * The real getInstance() finds its Context through the default FirebaseApp. This stand-in takes
 * the process's Application from android.app.ActivityThread.currentApplication(), which is set
 * before Application.onCreate runs (also under Robolectric). Without one, the token lives only as
 * long as the process.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;
    private String token;
    private TokenTask task;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** A task that completes with this install's token. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        // One task serves every call, so the token never changes while the install lasts; real
        // Firebase can issue a new one.
        if (task == null) {
            task = new TokenTask();
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String value = loadToken();
                    // This task always succeeds; the real one can fail, for example when the token
                    // cannot be fetched offline.
                    task.complete(new InstanceIdResult() {
                        @Override
                        public String getToken() {
                            return value;
                        }
                    });
                }
            }, "FirebaseInstanceId");
            worker.setDaemon(true);
            worker.start();
        }
        return task;
    }

    private synchronized String loadToken() {
        if (token != null) {
            return token;
        }
        if (context == null) {
            token = UUID.randomUUID().toString();
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A task that succeeds once, then calls its listeners on the main thread. */
    private static final class TokenTask extends Task<InstanceIdResult> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<OnSuccessListener<? super InstanceIdResult>> listeners = new ArrayList<>();
        private InstanceIdResult result;

        @Override
        public Task<InstanceIdResult> addOnSuccessListener(OnSuccessListener<? super InstanceIdResult> listener) {
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            synchronized (this) {
                if (result == null) {
                    listeners.add(listener);
                    return this;
                }
            }
            post(listener, result);
            return this;
        }

        void complete(InstanceIdResult value) {
            List<OnSuccessListener<? super InstanceIdResult>> waiting;
            synchronized (this) {
                result = value;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnSuccessListener<? super InstanceIdResult> listener : waiting) {
                post(listener, value);
            }
        }

        private void post(final OnSuccessListener<? super InstanceIdResult> listener, final InstanceIdResult value) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }
    }
}
