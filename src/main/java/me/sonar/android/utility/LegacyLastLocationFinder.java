package me.sonar.android.utility;

import android.content.Context;
import android.location.Location;

import roboguice.util.Ln;

/**
 * Pre-Gingerbread variant of GingerbreadLastLocationFinder. It takes the best last known fix, and
 * when a listener is set and that fix is too old or too coarse, it asks the best enabled provider
 * for updates through the inherited single-update listener, which removes itself after the first
 * fix (the platform has no single-update request).
 */
public class LegacyLastLocationFinder extends GingerbreadLastLocationFinder {

    public LegacyLastLocationFinder(Context context) {
        super(context);
    }

    /**
     * Returns the last known fix from LocationUpdateHelper. A requested fix arrives only through
     * the listener.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = LocationUpdateHelper.getLastBestLocation(locationManager);
        long bestTime = bestResult == null ? Long.MIN_VALUE : bestResult.getTime();
        float bestAccuracy = bestResult == null ? Float.MAX_VALUE : bestResult.hasAccuracy() ? bestResult.getAccuracy() : 0;

        if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
            String provider = locationManager.getBestProvider(criteria, true);
            Ln.d("LegacyLastLocationFinder requesting a single update from " + provider);
            if (provider != null) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, 0, singleUpdateListener, context.getMainLooper());
                } catch (Exception ex) {
                    Ln.e(ex, "can't request location updates from " + provider);
                }
            }
        }

        return bestResult;
    }

    @Override
    public void cancel() {
        locationManager.removeUpdates(singleUpdateListener);
    }
}
