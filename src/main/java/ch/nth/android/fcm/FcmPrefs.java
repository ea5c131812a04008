package ch.nth.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import ch.nth.android.utils.appcontext.AppContext;

/**
 * Keeps the token that was last registered with the app server, in the private "fcm_prefs"
 * preferences file of the application.
 */
class FcmPrefs {

    private static final String PREFS_NAME = "fcm_prefs";
    private static final String KEY_REGISTERED_TOKEN = "registered_token";

    private static SharedPreferences getPrefs() {
        return AppContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return The registered token, or null when none is stored.
     */
    static String getRegisteredToken() {
        return getPrefs().getString(KEY_REGISTERED_TOKEN, null);
    }

    /**
     * Stores the registered token; null removes it.
     */
    static void putRegisteredToken(String token) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (token != null) {
            editor.putString(KEY_REGISTERED_TOKEN, token);
        } else {
            editor.remove(KEY_REGISTERED_TOKEN);
        }
        // Written at once: the calls run on a worker thread and the next call reads it back.
        editor.commit();
    }
}
