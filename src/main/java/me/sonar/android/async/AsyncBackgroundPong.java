/*
 * Starts background location listening and the sleeping pong through LocationHelper. It then
 * schedules a daily wake-up alarm that broadcasts RESTART_ALARM_INTENT.
 */
package me.sonar.android.async;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.inject.Inject;

import me.sonar.android.utility.LocationHelper;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncBackgroundPong extends RoboAsyncTask<Void>
{
  public static final String RESTART_ALARM_INTENT = "me.sonar.android.service.SonarBackgroundService.RESTART_ALARM";
  @Inject AlarmManager alarmManager;
  @Inject LocationHelper mLocationHelper;

  PendingIntent restartBackgroundPresenceServiceIntent;
  protected Context context;

  @Inject
  public AsyncBackgroundPong(Context context){
    super(context);
    this.context = context;
  }

  @Override
  public Void call() throws Exception
  {
    Ln.d("starting asyncbackgroundpong");
    mLocationHelper.startBackgroundListening();
    mLocationHelper.startSleepingPong();

    // daily alarm that restarts the BackgroundPresenceService
    restartBackgroundPresenceServiceIntent = PendingIntent.getBroadcast(context, 0, new Intent(RESTART_ALARM_INTENT), PendingIntent.FLAG_UPDATE_CURRENT);
    // The first alarm fires one day after now on the elapsed-time clock, and the alarm wakes the
    // device. Request code 0 and FLAG_UPDATE_CURRENT make each run match the same PendingIntent,
    // so AlarmManager replaces the earlier alarm and does not stack a second one.
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, restartBackgroundPresenceServiceIntent);
    Ln.d("set alarm to restart BackgroundPresenceService via the BootupReceiver once a day" );

    return null;
  }
}
