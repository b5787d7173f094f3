package me.sonar.android.utility;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

import roboguice.util.Ln;

/**
 * Location update requester that hands the criteria to the platform (Gingerbread and later) and
 * uses the passive provider.
 */
public class GingerbreadLocationUpdateRequester extends LocationUpdateRequester {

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

    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, pendingIntent);
    }

    @Override
    public void cancelLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
    }
}
