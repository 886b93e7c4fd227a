/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage from Firebase Cloud Messaging
 * (firebase-messaging), which no registry here serves. It carries the data map of one message;
 * the public constructor lets a caller (or a test) build one.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    /** A message with a copy of the given data (null means no data). */
    public RemoteMessage(Map<String, String> data) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** The message's key/value payload, never null. */
    public Map<String, String> getData() {
        return data;
    }
}
