package me.sonar.android.utility;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

import roboguice.util.Ln;

/**
 * Location update requester that hands the criteria to the platform (Gingerbread and later); the
 * passive provider is used as on Froyo.
 */
public class GingerbreadLocationUpdateRequester extends FroyoLocationUpdateRequester {

    public GingerbreadLocationUpdateRequester(LocationManager locationManager) {
        super(locationManager);
    }

    /**
     * The platform picks the provider for the criteria, and keeps doing so as providers are
     * enabled or disabled.
     */
    @Override
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent) {
        Ln.d("LocationUpdateRequester (Gingerbread) requestLocationUpdates: " + criteria);
        locationManager.requestLocationUpdates(minTime, minDistance, criteria, pendingIntent);
    }
}
