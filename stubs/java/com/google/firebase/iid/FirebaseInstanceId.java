// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Firebase and its push
// servers can't be had here); only the members this app calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import ch.nth.android.utils.appcontext.AppContext;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The instance id and push token of this installation. Nothing asks a server: the token is made on
 * the device on first use and kept in the application's private SharedPreferences until it is
 * deleted; the next getToken() then makes a new one.
 */
public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private static final SecureRandom sRandom = new SecureRandom();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    private static SharedPreferences getPrefs() {
        return AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        sRandom.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * @return The token of the default sender, made and stored on first use.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = getPrefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = random(8);
            }
            // Like a real token: the instance id, a colon and a random part.
            token = id + ":" + random(48);
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /**
     * Deletes the instance id and its token.
     */
    public synchronized void deleteInstanceId() throws IOException {
        if (!getPrefs().edit().clear().commit()) {
            throw new IOException("could not delete the instance id");
        }
    }

    /**
     * Deletes the token of the given sender. This installation only has the default sender's
     * token, so a token of another sender is not there to delete.
     */
    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IllegalArgumentException("authorizedEntity and scope must not be empty");
        }
        String senderId = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        if (senderId == null || senderId.equals(authorizedEntity)) {
            if (!getPrefs().edit().remove(KEY_TOKEN).commit()) {
                throw new IOException("could not delete the token");
            }
        }
    }
}
