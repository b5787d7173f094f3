/*
 * Answers location requests by firing a LocationEvent on the EventManager. The answer comes from a
 * cached source when one is fresh enough, or else from the first GPS or network fix, with a
 * 20-second timer that falls back to last-known fixes. The timer field and the provider flags are
 * shared by getNewLocation, both listeners and GetLastLocation. Whichever of them finishes first
 * cancels the others. Every fresh fix passes through gotLocation, which records it as the last
 * pong. Battery broadcasts are received from construction onward, and a low level switches the
 * criteria to cheaper settings.
 */
package me.sonar.android.async;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import me.sonar.android.async.event.BatteryLevelEvent;
import me.sonar.android.async.event.LocationEvent;
import me.sonar.android.receiver.BatteryLevelReceiver;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.LocationUpdateHelper;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

@ContextSingleton
public class AsyncLocation {

  /**
   * 1000*60*60*8 = 28,800,000 ms, eight hours. Last-known fixes older than this are never reused.
   */
  public static final long MAX_VALID_LOCATION_AGE = 1000 * 60 * 60 * 8;
  public static final int MIN_DISTANCE = 0;
  public static final int GET_NEW_TIME = 1000 * 60 * 6;
  public static final int MIN_TIME = 1000 * 60 * 6;
  /**
   * In meters: a cached fix whose accuracy radius is larger than this is replaced by a fresh
   * request.
   */
  public static final int MIN_ACCURACY = 400;
  /**
   * Ten seconds: together with MIN_ACCURACY, this is the longest a last-known fix may be reused.
   */
  public static final long MIN_TIME_OVERRIDE = 10000;
  /**
   * Battery percentage below which reduceCriteriaOverhead is applied.
   */
  public static final int MIN_GPS_BATTERYLEVEL = 65;
  public static int MIN_VELOCITY = 2;  // velocity in meters per second
  public static final int MAX_VELOCITY = 12;  // velocity in meters per second
  @Inject PreferencesHelper preferencesHelper;

  /**
   * Reassigned on each getNewLocation call and cancelled by whichever listener or task finishes
   * first.
   */
  Timer timer;
  private Context context;
  private final LocationManager locationManager;
  private final EventManager mEventManager;
  private final AnalyticsHelper mAnalyticsHelper;
  private final Criteria criteria;
  private RoboBroadcastReceiver batteryLevelReceiver;

  // use a flag to indicate whether the batteryLevelReceiver has been registered
  private boolean batteryLevelReceiverRegistered = false;

  @Inject
  public AsyncLocation(Context context, LocationManager locationManager,
                       EventManager eventManager, AnalyticsHelper analyticsHelper, BatteryLevelReceiver batteryLevelReceiver) {
    this.context = context;
    this.criteria = new Criteria();
    this.locationManager = locationManager;
    this.mEventManager = eventManager;
    this.mAnalyticsHelper = analyticsHelper;
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setAltitudeRequired(false);
    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
    criteria.setBearingRequired(false);
    criteria.setSpeedRequired(false);
    criteria.setCostAllowed(true);
    this.batteryLevelReceiver = batteryLevelReceiver;
    // Registration happens in the constructor, so battery broadcasts arrive until
    // cancelBatteryLevelReceiver is called.
    registerBatteryLevelReceiver();
  }

  /**
   * forceNewLocation skips only the last-pong shortcut. A recent, accurate last-known fix can
   * still be returned without new listening.
   */
  public void getLocation(boolean forceNewLocation) {
    long timeSinceLastPong = preferencesHelper.getTimeSinceLastPong();
    Ln.d("asking for location: " + timeSinceLastPong);
    Location lastPong = preferencesHelper.getLastPong();

    // the faster we move, the sooner a new location is fetched (up to MAX_VELOCITY)
    long refetchPongDuration = 1000 * 60 * 6;
    if (lastPong != null && lastPong.hasSpeed()) {
      // make sure we are going somewhere
      if (lastPong.getSpeed() > MIN_VELOCITY) {
        if (lastPong.getSpeed() > MAX_VELOCITY) {
          // moving too fast: raise the refetch duration to 12 minutes
          Ln.d("raising the refetch location duration to 12 minutes because we are moving too fast!");
          refetchPongDuration = 1000 * 60 * 12;
        } else {
          // velocity is between MIN_VELOCITY and 12 meters per second
          refetchPongDuration = ((1000 * 60 * 6)/(new Float(lastPong.getSpeed()).intValue()/2));
          Ln.d("setting refetch location duration to: " + refetchPongDuration + " as we are probably walking");
        }
      }
    }

    if (!forceNewLocation && lastPong != null && timeSinceLastPong < refetchPongDuration) {
      Ln.e("AsyncLocation:getLocation: using last pong: " + lastPong);
      // The cached pong is fired directly and bypasses gotLocation, so analytics and the stored
      // pong are left as they are.
      fireLocationEvent(lastPong);
      return;
    }

    Location lastLocation = LocationUpdateHelper.getLastBestLocation(locationManager);
    if (lastLocation != null)
    {
      long locationEventAge = (System.currentTimeMillis() - lastLocation.getTime());
      if (locationEventAge <= MAX_VALID_LOCATION_AGE)
      {
        // Examples: accuracy 50 m and 5 s old is reused; 50 m and 30 s old triggers a new request;
        // 500 m and 2 s old also triggers a new request.
        if ((lastLocation.getAccuracy() > MIN_ACCURACY) || locationEventAge > MIN_TIME_OVERRIDE)
        {
          getNewLocation();
          return;
        }
        gotLocation(lastLocation);
        return;
      }
    }

    getNewLocation();
  }

  /**
   * Returns false without listening when neither provider is enabled. The flags are kept in fields
   * because GetLastLocation reads them 20 seconds later.
   */
  protected boolean getNewLocation()
  {
    try {
      gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
    }

    try {
      network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
    }

    // don't start listeners if no provider is enabled
    if (!gps_enabled && !network_enabled) {
      return false;
    }

    if (gps_enabled) {
      // A minimum time and distance of zero ask for every update. The listener removes itself
      // after its first one.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, MIN_DISTANCE, locationListenerGps);
    }
    if (network_enabled) {
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, MIN_DISTANCE, locationListenerNetwork);
    }

    // timer holds only the latest Timer, which the listeners cancel on the first fix. A request
    // still pending gives way to this one.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    // After 20,000 ms with no fix, GetLastLocation stops both listeners and falls back to
    // last-known fixes.
    timer.schedule(new GetLastLocation(), 1000*20);
    return true;
  }


  /**
   * The first fix wins: cancelling the timer stops GetLastLocation from running, and both
   * listeners are removed, so later fixes from either provider are ignored.
   */
  LocationListener locationListenerGps = new LocationListener() {
    public void onLocationChanged(Location location) {
      Ln.d("Got gps Location: " + location);
      timer.cancel();
      gotLocation(location);
      locationManager.removeUpdates(this);
      locationManager.removeUpdates(locationListenerNetwork);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  };

  /**
   * Mirrors the GPS listener. Whichever provider reports first removes both.
   */
  LocationListener locationListenerNetwork = new LocationListener() {
    public void onLocationChanged(Location location) {
      Ln.d("Got network Location: " + location);
      timer.cancel();
      gotLocation(location);
      locationManager.removeUpdates(this);
      locationManager.removeUpdates(locationListenerGps);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  };

  /**
   * Hold the provider states from the last getNewLocation call. GetLastLocation queries only
   * providers that were enabled when listening started.
   */
  boolean gps_enabled = false;
  boolean network_enabled = false;

  /**
   * A null location is only logged. Otherwise the fix goes to analytics, is stored as the last
   * pong that getLocation reads back, and is fired as an event.
   */
  public void gotLocation(Location location) {
    if (location == null) {
      Ln.e("Could not find location");
    } else {
      mAnalyticsHelper.setLocation(location);
      preferencesHelper.setLastPong(location);
      fireLocationEvent(location);
      Ln.d("gotLocation received in AsyncLocation: " + location);
    }
  }

  private void fireLocationEvent(Location location) {
    LocationEvent mLocationEvent = new LocationEvent(location);
    Ln.d("location event fired: %f, %f", location.getLatitude(), location.getLongitude());
    mEventManager.fire(mLocationEvent);
  }

  /**
   * Created without a looper argument, so it binds to the looper of the thread that constructs
   * AsyncLocation. The timer thread hands its result through it, and gotLocation runs on that
   * thread.
   */
  private Handler lastlocationHandler = new Handler() {
    @Override
    public void handleMessage(Message msg)
    {
      // The empty message from sendEmptyMessage has no stored data. getData then yields an empty
      // bundle, this lookup is null, and nothing is fired.
      Location location = (Location) msg.getData().getParcelable(ExtraKeysHelper.KEY_LOCATION);

      if (location != null) {
        gotLocation(location);
      }
    }
  };

  /**
   * Runs on the Timer's own thread when no listener delivered a fix within 20 seconds.
   */
  class GetLastLocation extends TimerTask {

    public void run() {
      // Its one task is running, so the Timer's thread can end.
      timer.cancel();
      locationManager.removeUpdates(locationListenerGps);
      locationManager.removeUpdates(locationListenerNetwork);

      Location net_loc = null, gps_loc = null;
      Message msg = new Message();
      Bundle bundle = new Bundle();
      msg.setData(bundle);

      if (gps_enabled) {
        gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      if (network_enabled) {
        net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }

      //if there are both values use the latest one
      if (gps_loc != null && net_loc != null) {
        // The newer timestamp wins. On a tie, the network fix is used.
        if (gps_loc.getTime() > net_loc.getTime()) {
          bundle.putParcelable(ExtraKeysHelper.KEY_LOCATION, gps_loc);
        } else {
          bundle.putParcelable(ExtraKeysHelper.KEY_LOCATION, net_loc);
        }

        lastlocationHandler.sendMessage(msg);
        return;
      }

      if (gps_loc != null) {
        bundle.putParcelable(ExtraKeysHelper.KEY_LOCATION, gps_loc);
        lastlocationHandler.sendMessage(msg);
        return;
      }

      if (net_loc != null) {
        bundle.putParcelable(ExtraKeysHelper.KEY_LOCATION, net_loc);
        lastlocationHandler.sendMessage(msg);
        return;
      }

      lastlocationHandler.sendEmptyMessage(0);
    }
  }

  /**
   * Only lowers the settings when the level drops under MIN_GPS_BATTERYLEVEL; no branch here
   * raises them back.
   */
  public void onBatteryLevelEvent(@Observes BatteryLevelEvent batteryLevelEvent) {
    Ln.d("batteryLevelEvent received: " + batteryLevelEvent);
    if (batteryLevelEvent != null) {
      // drain battery less :)
      if (batteryLevelEvent.getBatteryLevel() < MIN_GPS_BATTERYLEVEL) {
        reduceCriteriaOverhead();
      }
    }
  }

  private void reduceCriteriaOverhead() {
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    criteria.setSpeedRequired(false);
    criteria.setBearingRequired(false);
    criteria.setAltitudeRequired(false);
  }

  public void registerBatteryLevelReceiver() {
    context.registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // set a flag indicating that we registered the batteryLevelReceiver --> then we can unregister as well
    batteryLevelReceiverRegistered = true;
  }

  /**
   * The flag is cleared in finally whether unregistering succeeded, threw, or was skipped, so a
   * second call only logs.
   */
  public void cancelBatteryLevelReceiver() {
    try {
      if (isBatteryLevelReceiverRegistered()) {
        context.unregisterReceiver(batteryLevelReceiver);
      } else {
        Ln.d("can't cancel batteryLevelReceiver because it was not registered");
      }
    } catch (IllegalArgumentException e) {
      Ln.e(e, "error unregistering batteryLevelReceiver. Probably not registered with context");
    } finally {
      batteryLevelReceiverRegistered = false;
    }
  }

  public boolean isBatteryLevelReceiverRegistered() {
    return batteryLevelReceiverRegistered;
  }

}
