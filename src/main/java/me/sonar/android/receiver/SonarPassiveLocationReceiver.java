package me.sonar.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.inject.Inject;

import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receives the passive provider's fixes, which other apps' requests cause
 * (LocationHelper.startBackgroundListening: an explicit intent, request code 0, no action). Each
 * fix is stored and pong'd as SonarLocationReceiver does.
 */
public class SonarPassiveLocationReceiver extends RoboBroadcastReceiver {

    @Inject
    LocationHelper locationHelper;
    @Inject
    PreferencesHelper preferencesHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        Ln.d("SonarPassiveLocationReceiver received: " + location);
        if (location != null)
            SonarLocationReceiver.storeAndPong(context, locationHelper, preferencesHelper, location);
    }
}
