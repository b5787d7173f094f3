package me.sonar.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.inject.Inject;

import me.sonar.android.async.AsyncBackgroundPong;
import me.sonar.android.service.SonarBackgroundService;
import me.sonar.android.utility.DevicesHelper;
import me.sonar.android.utility.ILastLocationFinder;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PlatformSpecificImplementationFactory;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * The app's alarm receiver. It answers to:
 * - POST_APPS (DevicesHelper's alarm): uploads the installed apps;
 * - AsyncBackgroundPong.RESTART_ALARM_INTENT (the daily alarm): starts SonarBackgroundService again;
 * - no action (LocationHelper's sleeping pong alarm): stores the last best fix, asks for a fresh
 *   one when it is older than LocationHelper.MIN_TIME or coarser than LocationHelper.MIN_DISTANCE
 *   (it comes to BackgroundLocationListener), and lets AsyncPong post the best stored fix.
 */
public class SonarSleeperReceiver extends RoboBroadcastReceiver {

    public static final String POST_APPS = "me.sonar.android.receiver.SonarSleeperReceiver.POST_APPS";

    @Inject
    DevicesHelper devicesHelper;
    @Inject
    LocationHelper locationHelper;
    @Inject
    PreferencesHelper preferencesHelper;
    @Inject
    BackgroundLocationListener backgroundLocationListener;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Ln.d("SonarSleeperReceiver received: " + action);

        if (POST_APPS.equals(action)) {
            if (preferencesHelper.getAuthToken() != null) {
                devicesHelper.postInstalledApps();
            }
        } else if (AsyncBackgroundPong.RESTART_ALARM_INTENT.equals(action)) {
            context.startService(new Intent(context, SonarBackgroundService.class));
        } else {
            sleepingPong(context);
        }
    }

    private void sleepingPong(Context context) {
        if (!SonarLocationReceiver.mayPong(preferencesHelper))
            return;
        ILastLocationFinder lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(context.getApplicationContext());
        lastLocationFinder.setChangedLocationListener(backgroundLocationListener);
        Location lastLocation = lastLocationFinder.getLastBestLocation(
                (int) LocationHelper.MIN_DISTANCE,
                System.currentTimeMillis() - LocationHelper.MIN_TIME);
        Ln.d("sleeping pong with last location: " + lastLocation);
        SonarLocationReceiver.storeAndPong(context, locationHelper, preferencesHelper, lastLocation);
    }
}
