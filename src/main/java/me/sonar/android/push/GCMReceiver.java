package me.sonar.android.push;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import me.sonar.android.utility.DevicesHelper;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Takes GCM's registration broadcast, which carries the id that DevicesHelper.registerGCMDevice
 * asked for, and registers the device on the server with it.
 */
public class GCMReceiver extends RoboBroadcastReceiver {

    @Inject
    DevicesHelper devicesHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        Ln.d("GCM registration: " + registrationId);
        if (registrationId != null) {
            devicesHelper.registerOnServer();
        }
    }
}
