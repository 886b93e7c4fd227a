/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService from Firebase Cloud
 * Messaging (firebase-messaging), which no registry here serves. It never reaches a network.
 *
 * Like the real service it is started with the "com.google.firebase.MESSAGING_EVENT" action
 * (the subclass's manifest intent filter). Each such start is one incoming data message: the
 * intent's String extras become the RemoteMessage's data map, and onMessageReceived runs on a
 * worker thread, one message after another; the service stops itself when none is left.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private ExecutorService worker;

    public FirebaseMessagingService() {
    }

    /** Called on a worker thread for each incoming message. Does nothing by default. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean isMessage = intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction());
        final RemoteMessage message = isMessage ? new RemoteMessage(stringExtras(intent.getExtras())) : null;
        synchronized (this) {
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor();
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (message != null) {
                            onMessageReceived(message);
                        }
                    } finally {
                        // Stops the service only if no later start is waiting.
                        stopSelf(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (worker != null) {
                worker.shutdown();
                worker = null;
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the extras may be of any type
    private static Map<String, String> stringExtras(Bundle extras) {
        Map<String, String> data = new LinkedHashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Every String extra goes into the data here; real FCM leaves out its reserved
                // keys, such as "from" and those starting with "google.".
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }
}
