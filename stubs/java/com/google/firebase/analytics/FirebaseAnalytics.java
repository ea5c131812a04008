// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (the analytics service
// can't be had here); only the members this app calls.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Analytics of the application. Nothing is sent anywhere: while collection is enabled, events and
 * screens are written to the log under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private final Context mApplication;
    private volatile boolean mCollectionEnabled = true;

    private FirebaseAnalytics(Context application) {
        mApplication = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseAnalytics(application);
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            Log.i(TAG, "event " + name + (params != null ? " " + params : ""));
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.i(TAG, "analytics collection " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * @param screenClassOverride the screen's class name; null means the activity's class
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (mCollectionEnabled) {
            Log.i(TAG, "screen " + screenName + " ("
                    + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
        }
    }

    /** Names of the events the app logs. */
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
