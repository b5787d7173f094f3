/*
 * Central location service, injected as a singleton. It starts and stops background location
 * listening, schedules a repeating sleeper alarm, and stores fixes in the location content
 * provider. Listening sends network and criteria-based updates to SonarLocationReceiver, and
 * passive updates to SonarPassiveLocationReceiver, through PendingIntents built once in the
 * constructor. Stored rows carry an active flag. saveLocation inserts active rows,
 * findBestLocation picks among the ten newest active rows, markLocationsInactive hides all rows
 * from that choice, and clearLocations deletes them unless the user chose to keep pongs.
 */
package me.sonar.android.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import me.sonar.android.contentprovider.LocationContentProvider;
import me.sonar.android.model.PlacesConstants;
import me.sonar.android.model.PongType;
import me.sonar.android.receiver.BackgroundLocationListener;
import me.sonar.android.receiver.SonarLocationReceiver;
import me.sonar.android.receiver.SonarPassiveLocationReceiver;
import me.sonar.android.receiver.SonarSleeperReceiver;

import roboguice.util.Ln;

@Singleton
public class LocationHelper {

    @Inject
    PreferencesHelper preferencesHelper;
    @Inject
    LocationManager mLocationManager;
    @Inject
    BackgroundLocationListener backgroundLocationListener;
    /**
     * Used with MIN_TIME here only as published constants; the listening calls below use
     * PlacesConstants.MAX_DISTANCE instead.
     */
    public final static long MIN_DISTANCE = 100; // meters
    public final static long MIN_TIME = 30000; // milliseconds
    public final static long SLEEP_TIME = 7200000; // milliseconds, 2 hours

    /**
     * Metres and milliseconds thresholds used by findBestLocation to let an older fix beat a newer
     * one.
     */
    public final static int IMPROVED_ACCURACY = 50;
    public final static long IMPROVED_TIME = 150000;
    public static final String PASSIVE_PROVIDER = "passive";
    private PendingIntent locationIntent;
    private Context appContext;
    private PendingIntent passiveLocationIntent;
    private PendingIntent sleeperIntent;
    private AlarmManager sleeper;
    protected ILastLocationFinder lastLocationFinder;
    protected LocationUpdateRequester locationUpdateRequester;
    protected Criteria criteria = new Criteria();
    protected Criteria passiveCriteria = new Criteria();

    @Inject
    public LocationHelper(Context context)
    {
        Ln.d("Initiating " + getClass().getSimpleName());
        // The application context is kept so the PendingIntents and content queries do not hold an
        // Activity.
        appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, SonarLocationReceiver.class);
        // All three PendingIntents use request code 0 but target different receiver classes, so
        // they stay distinct.
        locationIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent passiveIntent = new Intent(appContext, SonarPassiveLocationReceiver.class);
        passiveLocationIntent = PendingIntent.getBroadcast(appContext, 0, passiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent sleepIntent = new Intent(appContext, SonarSleeperReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier sleeper intent with a new one.
        sleeperIntent = PendingIntent.getBroadcast(appContext, 0, sleepIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void startBackgroundListening()
    {
        // Removing existing requests first keeps a repeated start from stacking duplicate
        // registrations.
        stopBackgroundListening();
        Ln.d("start background listening");

        lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(appContext);
        if (backgroundLocationListener != null) {
            Ln.d("LocationHelper::startBackgroundListening - backgroundLocationListener is assigned to " + lastLocationFinder.toString());
            lastLocationFinder.setChangedLocationListener(backgroundLocationListener);
        }
        else {
            Ln.d("LocationHelper::startBackgroundListening - backgroundLocationListener is null");
        }
        locationUpdateRequester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(mLocationManager);


        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);

        passiveCriteria.setPowerRequirement(Criteria.POWER_LOW);
        passiveCriteria.setAltitudeRequired(false);
        passiveCriteria.setBearingRequired(false);
        passiveCriteria.setSpeedRequired(false);

        // Provider is chosen from passiveCriteria, with minTime 0, so updates are limited only by
        // moving half of MAX_DISTANCE.
        mLocationManager.requestLocationUpdates(
                0,
                PlacesConstants.MAX_DISTANCE / 2,
                passiveCriteria,
                locationIntent);

        mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0,
                PlacesConstants.MAX_DISTANCE / 2,
                locationIntent);

        // Passive fixes go to a separate receiver through passiveLocationIntent, which
        // stopBackgroundListening also removes.
        mLocationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                0,
                PlacesConstants.MAX_DISTANCE / 2,
                passiveLocationIntent);

    }

    public void stopBackgroundListening()
    {
        if(mLocationManager != null)
        {
            if(locationIntent != null)
                mLocationManager.removeUpdates(locationIntent);
            if(passiveLocationIntent != null)
                mLocationManager.removeUpdates(passiveLocationIntent);
        }

        Ln.d("background listening stopped");
    }

    public void startSleepingPong()
    {
        // Cancels any earlier alarm so only one repeating sleeper is scheduled.
        stopSleepingPong();
        Ln.d("sleeping pong started");
        sleeper = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes after SLEEP_TIME (2 hours), then it repeats about every hour
        // (SLEEP_TIME / 2). It is inexact and wakes the device.
        sleeper.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SLEEP_TIME,
                SLEEP_TIME / 2,
                sleeperIntent);
    }

    public void stopSleepingPong()
    {
        // sleeper is assigned only in startSleepingPong, so before the first start there is
        // nothing to cancel.
        if(sleeper != null && sleeperIntent != null)
        {
            sleeper.cancel(sleeperIntent);
        }
        Ln.d("sleeping pong stopped");
    }

    public Location findBestLocation() {
        Ln.d("Computing best location");
        Location bestLocation = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = 0l;
        // The limit is appended to the sort clause, so only the 10 newest active rows are
        // returned.
        String orderBy = "timestamp desc limit 10"; // only the last 10 locations
        String where = "active=1";

        Cursor cursor = appContext.getContentResolver().query(LocationContentProvider.CONTENT_URI, null, where, null, orderBy);

        if (cursor != null) {
            Ln.d("# of locations to analyze: " + cursor.getCount());
            // With an empty cursor, isAfterLast is already true, so the loop is skipped and null
            // is returned.
            cursor.moveToFirst();
            // A single row is returned as-is, without any comparison.
            if (cursor.getCount() == 1) {
                bestLocation = LocationContentProvider.rowToLocation(cursor);
                cursor.close();
                return bestLocation;
            }

            List<Location> locations = new ArrayList<Location>();
            while (!cursor.isAfterLast()) {
                locations.add(LocationContentProvider.rowToLocation(cursor));
                cursor.moveToNext();
            }

            for (Location location : locations) {
                Ln.d("comparing... " + location);
                // rowToLocation may yield null for a row; such rows are skipped.
                if (location == null) {
                    Ln.d("null location in database");
                    continue;
                }

                // Rows come newest first, so the first non-null row is the starting candidate.
                if (bestLocation == null) {
                    bestLocation = location;
                    bestAccuracy = location.getAccuracy();
                    bestTime = location.getTime();
                    continue;
                }

                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // A candidate replaces the best if it is newer and no less accurate, or if the two
                // times differ by more than 150 s and it is over 50 m more accurate. Example: best
                // is 100 m accuracy, candidate is 40 m and 200 s older; 200000 > 150000 and 60 >
                // 50, so the candidate wins.
                if (time > bestTime && accuracy <= bestAccuracy) {
                    bestLocation = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                } else if (Math.abs(time - bestTime) > IMPROVED_TIME && bestAccuracy - accuracy > IMPROVED_ACCURACY) {
                    bestLocation = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
            cursor.close();
        }
        else
        {
            Ln.d("null cursor");
        }
        Ln.d("best location: " + bestLocation);
        return bestLocation;
    }

    public void markLocationsInactive() {
        Ln.d("Marking locations as inactive");
        ContentValues values = new ContentValues();
        // Updates every row with no where clause, so findBestLocation sees none of the existing
        // fixes afterwards.
        values.put("active", false);
        appContext.getContentResolver().update(LocationContentProvider.CONTENT_URI, values, null, null);
    }

    public void clearLocations() {
        Ln.d("Clearing location database: " + !preferencesHelper.getSavePongs());
        // Rows are deleted only when the save-pongs preference is off; otherwise they are kept,
        // including inactive ones.
        if(!preferencesHelper.getSavePongs())
        {
            appContext.getContentResolver().delete(LocationContentProvider.CONTENT_URI, null, null);
        }
    }

    public void saveLocation(Location location, PongType pongType) {
        Ln.d("Saving location: " + location + "\nPongType: " + pongType.toString());
        ContentValues values = new ContentValues();
        values.put("provider", location.getProvider());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("timestamp", location.getTime());
        values.put("accuracy", location.getAccuracy());
        values.put("altitude", location.getAltitude());
        values.put("pongtype", pongType.toString());
        // New rows start active so findBestLocation can choose them.
        values.put("active", true);

        appContext.getContentResolver().insert(LocationContentProvider.CONTENT_URI, values);
    }

}
