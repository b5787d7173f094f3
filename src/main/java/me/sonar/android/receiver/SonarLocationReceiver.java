package me.sonar.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.inject.Inject;

import me.sonar.android.async.AsyncPong;
import me.sonar.android.model.PongType;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receives the fixes of the app's own location requests (LocationHelper.startBackgroundListening,
 * the criteria and network requests: an explicit intent, request code 0, no action). Each fix is
 * stored as an implicit pong and AsyncPong posts the best stored one.
 */
public class SonarLocationReceiver extends RoboBroadcastReceiver {

    @Inject
    LocationHelper locationHelper;
    @Inject
    PreferencesHelper preferencesHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            Ln.d("SonarLocationReceiver: provider enabled " + intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
            return;
        }
        Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        Ln.d("SonarLocationReceiver received: " + location);
        if (location != null)
            storeAndPong(context, locationHelper, preferencesHelper, location);
    }

    /**
     * Shared by the background location receivers and BackgroundLocationListener: stores the fix
     * (when there is one) as an implicit pong and lets AsyncPong post the best stored fix.
     */
    static void storeAndPong(Context context, LocationHelper locationHelper, PreferencesHelper preferencesHelper, Location location) {
        if (!mayPong(preferencesHelper))
            return;
        if (location != null)
            locationHelper.saveLocation(location, PongType.implicit);
        new AsyncPong(context.getApplicationContext()).execute();
    }

    /**
     * Nothing is stored or sent while signed out or while presence is paused.
     */
    static boolean mayPong(PreferencesHelper preferencesHelper) {
        if (preferencesHelper.getAuthToken() == null) {
            Ln.d("signed out: no background pong");
            return false;
        }
        if (!preferencesHelper.getPresence()) {
            Ln.d("presence paused: no background pong");
            return false;
        }
        return true;
    }
}
