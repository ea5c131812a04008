// Stand-in for Firebase's com.google.firebase.FirebaseOptions (Firebase can't be had here); only
// the members this app calls.
package com.google.firebase;

import android.content.Context;

/**
 * The settings of the Firebase project. As with the real library, the sender id is read from the
 * app's string resource "gcm_defaultSenderId".
 */
public final class FirebaseOptions {

    private final String mGcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        mGcmSenderId = gcmSenderId;
    }

    static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
        return new FirebaseOptions(id != 0 ? context.getString(id) : null);
    }

    /**
     * @return The sender id, or null when the app has no "gcm_defaultSenderId" string.
     */
    public String getGcmSenderId() {
        return mGcmSenderId;
    }
}
