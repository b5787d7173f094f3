package me.sonar.android.service;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;

import me.sonar.android.async.AsyncBackgroundPong;
import me.sonar.android.utility.DevicesHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.service.RoboService;
import roboguice.util.Ln;

/**
 * Started by BackgroundTasks.initAlways on every homepage start, and by SonarSleeperReceiver on the
 * daily restart alarm. While signed in it sets DevicesHelper's installed-apps alarm and runs
 * AsyncBackgroundPong, which (re)starts the background location requests, the sleeping pong alarm
 * and the daily restart alarm. Those live in the system once set, so the service stops itself when
 * the task has finished.
 */
public class SonarBackgroundService extends RoboService {

    @Inject
    PreferencesHelper preferencesHelper;
    @Inject
    DevicesHelper devicesHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        if (preferencesHelper.getAuthToken() == null) {
            Ln.d("SonarBackgroundService: signed out, nothing to start");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Ln.d("SonarBackgroundService: starting background location and pong");
        devicesHelper.startSleepingPostInstalledApps();
        new AsyncBackgroundPong(this) {
            @Override
            protected void onException(Exception e) throws RuntimeException {
                Ln.e(e, "SonarBackgroundService: error starting background location");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                stopSelf(startId);
            }
        }.execute();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
