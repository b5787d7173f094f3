/*
 * Returns the best stored last-known location and, when it is missing, too old or too coarse, asks
 * the platform for one fresh fix. The fix is delivered to the listener set by
 * setChangedLocationListener. The request first goes through a broadcast PendingIntent caught by a
 * receiver registered on the application context. If that throws, it falls back to a
 * LocationListener running on the main looper. Both paths forward the fix and then remove their
 * own one-shot request. cancel tears down the broadcast path, and setChangedLocationListener must
 * be called before getLastBestLocation for any update to be requested.
 */
package me.sonar.android.utility;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import roboguice.util.Ln;

public class GingerbreadLastLocationFinder implements ILastLocationFinder {
    protected static String TAG = "LastLocationFinder";
    /**
     * The same action string builds the PendingIntent in the constructor and the IntentFilter in
     * getLastBestLocation, so the two must stay identical or the broadcast is never received.
     */
    protected static String SINGLE_LOCATION_UPDATE_ACTION = "me.sonar.android.location.SINGLE_LOCATION_UPDATE_ACTION";
    protected LocationManager locationManager;
    protected Criteria criteria;
    /**
     * When this is null, getLastBestLocation only returns the stored location and requests
     * nothing.
     */
    protected LocationListener locationListener;
    protected PendingIntent singleUpatePI;
    protected Context context;

    /**
     * Receives the single-update broadcast and reads the fix from the KEY_LOCATION_CHANGED extra.
     * The fix is forwarded only when both it and the listener are non-null.
     */
    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String key = LocationManager.KEY_LOCATION_CHANGED;
            Location location = (Location) intent.getExtras().get(key);

            if (locationListener != null && location != null)
                locationListener.onLocationChanged(location);

            // Once one broadcast arrives, the receiver and the pending request are both dropped so
            // the update stays one-shot. Failures here are logged, not thrown.
            try {
                context.unregisterReceiver(singleUpdateReceiver);
                locationManager.removeUpdates(singleUpatePI);
            } catch (Exception ex) {
                Ln.e(ex, "exception removing updates from locationManager. Receiver may not have been registered");
            }
        }
    };

    /**
     * Fallback path used when the broadcast route fails. It forwards the fix the same way and then
     * removes itself from the LocationManager.
     */
    protected LocationListener singleUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (locationListener != null && location != null)
                locationListener.onLocationChanged(location);

            try {
                locationManager.removeUpdates(this);
            } catch (Exception ex) {
                Ln.e(ex, "exception removing updates from locationManager. Receiver may not have been registered");
            }
            Ln.d("received singleUpdateListener of: " + location + " in GingerbreadLocationListener");
        }

        // Provider and status events are ignored; only a delivered fix matters here.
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

    public GingerbreadLastLocationFinder(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Coarse, low-power criteria. The fallback path later sets the power requirement to
        // NO_REQUIREMENT on this same shared object, and that change stays in place for later
        // calls.
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent. Because of that,
        // removeUpdates in the receiver and in cancel target the same request that was made.
        singleUpatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        // Sentinels for the no-location case: MAX_VALUE accuracy exceeds any minDistance, and
        // MIN_VALUE time is below any usual minTime, so an update is requested.
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        Location lastGoodKnownLocation = LocationUpdateHelper.getLastBestLocation(locationManager);
        if (lastGoodKnownLocation != null) {
            bestResult = lastGoodKnownLocation;
            bestTime = bestResult.getTime();
            // A fix without accuracy counts as 0, so only its age can trigger a new request.
            if (bestResult.hasAccuracy())
                bestAccuracy = bestResult.getAccuracy();
            else
                bestAccuracy = 0;
        }

        if (locationListener != null) {

            // if the known location is too old or too inaccurate, ask for a single update
            if (bestTime < minTime || bestAccuracy > minDistance) {

                IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);

                // Becomes false only if registering the receiver or requesting the update throws.
                boolean success = true;
                try {
                    context.getApplicationContext().registerReceiver(singleUpdateReceiver, locIntentFilter);
                    locationManager.requestSingleUpdate(criteria, singleUpatePI);
                } catch (Exception ex) {
                    success = false;
                    Ln.e(ex,
                            "error registering a receiver for a single location update in GingerbreadLastLocationFinder. Trying a listener");
                }

                if (!success) {
                    try {
                        // The receiver route failed, so try with a listener instead.
                        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT); // try and force the provider
                        // Listener callbacks run on the application's main looper.
                        locationManager.requestSingleUpdate(criteria, singleUpdateListener, context.getApplicationContext().getMainLooper());
                    } catch (IllegalArgumentException iae) {
                        Ln.e(iae, "can't find a provider that matches criteria: " + criteria.toString());
                    }
                }

            }
        }

        // Returns right away with the stored fix (or null). Any fresh fix arrives later through
        // the listener.
        return bestResult;

    }

    @Override
    public void setChangedLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public void cancel() {
        // Stops the pending broadcast request before unregistering the receiver.
        locationManager.removeUpdates(singleUpatePI);
        try {
            // No broadcast will come now to unregister the receiver.
            context.getApplicationContext().unregisterReceiver(singleUpdateReceiver);
        } catch (IllegalArgumentException ex) {
            Ln.d("singleUpdateReceiver was not registered");
        }
    }
}
