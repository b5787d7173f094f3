/*
 * Requests location updates without a passive provider, emulating passive updates with a repeating
 * wake-up alarm.
 */
package me.sonar.android.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.SystemClock;

import roboguice.util.Ln;

public class LegacyLocationUpdateRequester extends LocationUpdateRequester
{
    protected AlarmManager alarmManager;

    protected LegacyLocationUpdateRequester(LocationManager  locationManager, AlarmManager alarmManager)
    {
        super(locationManager);
        this.alarmManager = alarmManager;
    }

    @Override
    public void requestLocationUpdates(long minTime, long minDistance, Criteria criteria, PendingIntent pendingIntent)
    {
        // Only enabled providers are considered. If none matches the criteria, provider is null
        // and nothing is requested, silently apart from the log.
        String provider = locationManager.getBestProvider(criteria, true);
        Ln.d("LocationUpdateRequester (Legacy) requestLocationUpdates: provider - " + provider);
        if(provider != null)
            locationManager.requestLocationUpdates(provider, minTime, minDistance, pendingIntent);
    }

    /**
     * minDistance is ignored here. The alarm first fires minTime after now and then repeats
     * roughly every minTime, waking the device.
     */
    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent )
    {
        // Without a passive provider, a repeating alarm gives a similar effect
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minTime,
                minTime,
                pendingIntent );
    }

    @Override
    public void cancelLocationUpdates(PendingIntent pendingIntent)
    {
        locationManager.removeUpdates(pendingIntent);
        // The passive route's repeating alarm stops too.
        alarmManager.cancel(pendingIntent);
    }
}
