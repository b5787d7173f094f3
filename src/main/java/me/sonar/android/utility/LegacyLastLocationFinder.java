package me.sonar.android.utility;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import roboguice.util.Ln;

/**
 * Pre-Gingerbread variant of GingerbreadLastLocationFinder. It looks through the last known fix of
 * every provider, and when a listener is set and that fix is too old or too coarse, it asks the
 * best enabled provider for updates through a listener, which removes itself after the first fix.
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
     * Returns the most accurate fix taken at or after minTime (epoch ms), else the newest fix, else
     * null. A fix without accuracy counts as perfect, as in GingerbreadLastLocationFinder. A
     * requested fix arrives only through the listener.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (Exception ex) {
                Ln.d("no last known location from " + provider + ": " + ex);
                continue;
            }
            if (location == null)
                continue;

            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
            long time = location.getTime();

            if (time >= minTime && accuracy < bestAccuracy) {
                // a recent enough fix: keep the most accurate
                bestResult = location;
                bestAccuracy = accuracy;
                bestTime = time;
            } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                // nothing recent yet: keep the newest
                bestResult = location;
                bestTime = time;
            }
        }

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
