package me.sonar.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.inject.Inject;

import me.sonar.android.async.event.BatteryLevelEvent;

import roboguice.event.EventManager;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Registered at runtime for Intent.ACTION_BATTERY_CHANGED (AsyncLocation). Fires a
 * BatteryLevelEvent with the charge in percent on the event manager of the context that created
 * it, where AsyncLocation observes it.
 */
public class BatteryLevelReceiver extends RoboBroadcastReceiver {

    /**
     * Constructor-injected, so the application-level member injection that RoboBroadcastReceiver
     * does on each broadcast leaves it as the creating context's event manager.
     */
    private final EventManager eventManager;

    @Inject
    public BatteryLevelReceiver(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    protected void handleReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            Ln.d("battery broadcast without level: " + intent);
            return;
        }
        int percent = level * 100 / scale;
        Ln.d("battery level: " + percent + "%");
        eventManager.fire(new BatteryLevelEvent(percent));
    }
}
