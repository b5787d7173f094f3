package me.sonar.android.utility;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import roboguice.util.Ln;

/**
 * Reads the fixes the platform already has, without requesting new ones.
 */
public class LocationUpdateHelper {

    /**
     * Returns the newest of the last known fixes of every provider, the more accurate one when two
     * have the same time, or null when no provider has a fix.
     */
    public static Location getLastBestLocation(LocationManager locationManager) {
        Location bestResult = null;
        if (locationManager == null)
            return null;

        List<String> providers = locationManager.getAllProviders();
        if (providers == null)
            return null;

        for (String provider : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (Exception ex) {
                // A provider the app may not read (or that went away) is skipped.
                Ln.d("no last known location from " + provider + ": " + ex);
                continue;
            }
            if (location == null)
                continue;

            if (bestResult == null
                    || location.getTime() > bestResult.getTime()
                    || (location.getTime() == bestResult.getTime() && accuracyOf(location) < accuracyOf(bestResult))) {
                bestResult = location;
            }
        }
        Ln.d("last best location: " + bestResult);
        return bestResult;
    }

    /**
     * A fix without accuracy counts as the least accurate.
     */
    private static float accuracyOf(Location location) {
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }
}
