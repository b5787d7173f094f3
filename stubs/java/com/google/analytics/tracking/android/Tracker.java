/*
 * Stand-in for Google Analytics v2 (libGoogleAnalyticsV2): the tracker EasyTracker hands out. It
 * sends nothing; each call is only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    Tracker() {}

    public void trackView(String view) {
        Log.d(EasyTracker.TAG, "view " + view);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        Log.d(EasyTracker.TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void setCustomDimension(int index, String value) {
        Log.d(EasyTracker.TAG, "dimension " + index + "=" + value);
    }

    public void setCustomMetric(int index, Long value) {
        Log.d(EasyTracker.TAG, "metric " + index + "=" + value);
    }

    public void setCampaign(String campaign) {
        Log.d(EasyTracker.TAG, "campaign " + campaign);
    }

    public void setReferrer(String referrer) {
        Log.d(EasyTracker.TAG, "referrer " + referrer);
    }
}
