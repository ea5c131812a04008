/*
 * Application contract giving activities the shared provider and Firebase analytics tracker.
 */
package ch.nth.android.apload.common;

import com.google.firebase.analytics.FirebaseAnalytics;

public interface AploadApp
{
    AploadProvider getProvider();

    FirebaseAnalytics getAnalyticsTracker();
}
