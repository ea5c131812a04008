// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (Firebase and
// its push servers can't be had here); only the members this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives push messages. With no push service here, the caller delivers a message either by
 * calling {@link #onMessageReceived} with a {@link RemoteMessage} on the created service, or by
 * starting the service with an intent of action {@link #ACTION_RECEIVE} whose extra "from" is the
 * sender and whose other String extras are the data; the message is then handled within
 * onStartCommand, on the calling thread.
 */
public class FirebaseMessagingService extends Service {

    /** The action under which Android hands push messages to the app. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_FROM = "from";

    /**
     * Called for each message delivered. Does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            String from = null;
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (EXTRA_FROM.equals(key)) {
                        from = value != null ? String.valueOf(value) : null;
                    } else if (value instanceof String) {
                        data.put(key, (String) value);
                    }
                }
            }
            onMessageReceived(new RemoteMessage(from, data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
