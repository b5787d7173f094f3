/*
 * Subscribes a PendingIntent to location fixes that other requests produce, without turning on a
 * provider itself. The same PendingIntent must be passed to cancelLocationUpdates to stop
 * delivery.
 */
package me.sonar.android.utility;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Location update requester that uses the passive provider.
 */
public class FroyoLocationUpdateRequester extends LocationUpdateRequester {

    public FroyoLocationUpdateRequester(LocationManager locationManager) {
        super(locationManager);
    }

    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent) {
        // minDistance is a long that widens to the float parameter of requestLocationUpdates.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, pendingIntent);
    }

    public void cancelLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
    }

}
