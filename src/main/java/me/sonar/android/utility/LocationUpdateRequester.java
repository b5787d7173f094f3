package me.sonar.android.utility;

import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;

import roboguice.util.Ln;

/**
 * Requests location updates aimed at a PendingIntent, in the way the platform level allows.
 * PlatformSpecificImplementationFactory picks the subclass.
 */
public abstract class LocationUpdateRequester {

    protected LocationManager locationManager;

    protected LocationUpdateRequester(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Requests updates from the best enabled provider that matches the criteria, which every
     * platform level supports. Nothing is requested when no enabled provider matches.
     */
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent) {
        String provider = locationManager.getBestProvider(criteria, true);
        Ln.d("LocationUpdateRequester requestLocationUpdates: provider - " + provider);
        if (provider != null)
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
    }

    /**
     * Requests the fixes that other apps cause, at no power cost of its own where the platform
     * allows.
     */
    public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);

    /**
     * Removes every update registered with this PendingIntent.
     */
    public abstract void cancelLocationUpdates(PendingIntent pendingIntent);
}
