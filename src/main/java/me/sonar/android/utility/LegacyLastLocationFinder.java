package me.sonar.android.utility;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import roboguice.util.Ln;

/**
 * Pre-Gingerbread variant of GingerbreadLastLocationFinder. It takes the best last known fix, and
 * when a listener is set and that fix is too old or too coarse, it asks the best enabled provider
 * for updates through a listener, which removes itself after the first fix.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {
    protected LocationListener locationListener;
    protected LocationManager locationManager;
    protected Criteria criteria;
    protected Context context;

    /**
     * Forwards the first fix to the listener and stops the request.
     */
    protected LocationListener singleUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Ln.d("received singleUpdateListener of: " + location + " in LegacyLastLocationFinder");
            if (locationListener != null && location != null)
                locationListener.onLocationChanged(location);
            locationManager.removeUpdates(singleUpdateListener);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public LegacyLastLocationFinder(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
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
    public void setChangedLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public void cancel() {
        locationManager.removeUpdates(singleUpdateListener);
    }
}
