// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (Firebase and its push
// servers can't be had here); only the members this app calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message as delivered to {@link FirebaseMessagingService#onMessageReceived}. Whoever plays
 * the push service builds it with the public constructor.
 */
public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    /**
     * @param from the sender, e.g. the sender id or "/topics/NAME"
     * @param data the data payload; null means none
     */
    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = Collections.unmodifiableMap(data != null
                ? new HashMap<>(data) : new HashMap<String, String>());
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * @return The data payload, never null.
     */
    public Map<String, String> getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + mFrom + ", data=" + mData + '}';
    }
}
