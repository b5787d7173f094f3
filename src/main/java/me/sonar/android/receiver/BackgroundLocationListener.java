package me.sonar.android.receiver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Provider;

import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.util.Ln;

/**
 * Receives the single fresh fix that a last-location finder asks for (LocationHelper and the
 * sleeping pong set it as the finder's listener). The fix is stored and pong'd as
 * SonarLocationReceiver does.
 */
public class BackgroundLocationListener implements LocationListener {

    private final Context context;
    /**
     * A provider, because LocationHelper injects this listener itself.
     */
    @Inject
    Provider<LocationHelper> locationHelperProvider;
    @Inject
    PreferencesHelper preferencesHelper;

    @Inject
    public BackgroundLocationListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onLocationChanged(Location location) {
        Ln.d("BackgroundLocationListener received: " + location);
        if (location != null)
            SonarLocationReceiver.storeAndPong(context, locationHelperProvider.get(), preferencesHelper, location);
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
}
