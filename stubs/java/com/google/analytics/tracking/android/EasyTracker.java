/*
 * Stand-in for Google Analytics v2 (libGoogleAnalyticsV2): no registry here serves it. It sends
 * nothing; each call is only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    static final String TAG = "GAv2StandIn";

    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    private EasyTracker() {}

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
