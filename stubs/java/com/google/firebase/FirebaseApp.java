// Stand-in for Firebase's com.google.firebase.FirebaseApp (Firebase can't be had here); only the
// members this app calls.
package com.google.firebase;

import android.content.Context;

import ch.nth.android.utils.appcontext.AppContext;

/**
 * The default Firebase app of the running application, made on first use.
 */
public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mApplication;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context application) {
        mApplication = application;
        mOptions = FirebaseOptions.fromResource(application);
    }

    public static synchronized FirebaseApp getInstance() {
        Context application = AppContext.get();
        // Made anew when the application changed (a new one per test under Robolectric).
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseApp(application);
        }
        return sInstance;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
