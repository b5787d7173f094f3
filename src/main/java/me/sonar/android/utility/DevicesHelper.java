/*
 * Handles the device's registrations: GCM push registration, the device record on the Sonar
 * server, and posting the list of installed packages. Each network call runs in a new async task
 * created per call. The register and unregister tasks are kept in fields, and each new call
 * replaces the last one. startSleepingPostInstalledApps schedules broadcasts to
 * SonarSleeperReceiver using the single PendingIntent built in the constructor.
 */
package me.sonar.android.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.SonarConstants;
import me.sonar.android.async.AsyncPost;
import me.sonar.android.async.AsyncPostApps;
import me.sonar.android.async.AsyncRegister;
import me.sonar.android.async.AsyncUnregister;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.dto.InstalledAppsDTO;
import me.sonar.android.receiver.SonarSleeperReceiver;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

@Singleton
public class DevicesHelper {

    private AsyncRegister registerTask;
    private PendingIntent sleeperIntent;
    private AsyncUnregister unregisterTask;
    private Context context;
    @Inject SonarURL sonarURL;
    @Inject PreferencesHelper preferencesHelper;
    @Inject AlarmManager alarmManager;

    @InjectResource(R.string.gcm_sender_id) private String senderId;

    @Inject
    public DevicesHelper(Context context) {
        Ln.d("Initiating " + getClass().getSimpleName());
        this.context = context;
        Intent i = new Intent(context.getApplicationContext(), SonarSleeperReceiver.class);
        i.setAction(SonarSleeperReceiver.POST_APPS);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this intent before
        // creating this one.
        sleeperIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void registerGCMDevice(){
        try {
            // Both checks throw when GCM is unsupported or the manifest lacks its setup. Any
            // exception ends the method after a log, with no registration attempted.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
            Ln.e("Error: unable to register device. Possibly because it is not supported on this device");
            return;
        }

        String registrationId = GCMRegistrar.getRegistrationId(context);
        // An empty id means GCM registration has not happened, so it is started with the sender id
        // and nothing is sent to the server from here.
        if (registrationId.equals("")) {
            GCMRegistrar.register(context, senderId);
        } else if (!GCMRegistrar.isRegisteredOnServer(context)) {
            // Registered with GCM but not yet on our server.
            registerOnServer();
        }
    }

    public void registerOnServer(){
        registerTask = new AsyncRegister(context);
        registerTask.execute();
    }

    public void unregisterOnServer(String authToken, String deviceId) {
        unregisterTask = new AsyncUnregister(context,authToken,deviceId);
        unregisterTask.execute();
    }

    public void registerDevice() {
        // Get the push id
        PushPreferences prefs = PushManager.shared().getPreferences();
        String apid = prefs.getPushId();
        Ln.d("App APID: " + apid);

        // Get the build version
        int buildVersion = 1;
        // buildVersion keeps 1 if the package cannot be found.
        try {
            buildVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.d("ERROR getting package name: " +e.getMessage());
        }

        // Register device on to Sonar core
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The push id comes from Urban Airship's shared PushManager, so that manager must be set
        // up before this runs.
        params.add(new BasicNameValuePair("android_apid", apid));
        params.add(new BasicNameValuePair("auth_token", preferencesHelper.getAuthToken()));
        params.add(new BasicNameValuePair("platform", "android"));
        params.add(new BasicNameValuePair("build_version", String.valueOf(buildVersion)));

        // The request body is built from the four name/value pairs, and SonarConstants.DEVICES_ID
        // is passed along to AsyncPost. execute starts it asynchronously.
        AsyncPost<Void> deviceRegister = new AsyncPost<Void>(
                context,
                sonarURL.postDevicesURL(),
                sonarURL.buildParams(params),
                Void.class,
                SonarConstants.DEVICES_ID);
        deviceRegister.execute();
    }

    public void postInstalledApps() {
        // Lists every installed application on the device, and only the package names are sent.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        InstalledAppsDTO installedApps = new InstalledAppsDTO();
        installedApps.setPlatform("android");
        List<String> apps = new ArrayList<String>(packages.size());
        for (ApplicationInfo p: packages) {
            apps.add(p.packageName);
        }

        installedApps.setApps(apps);
        AsyncPostApps postApps = new AsyncPostApps(
                context,
                sonarURL.postInstalledAppsURL(),
                installedApps,
                preferencesHelper.getAuthToken());
        postApps.execute();
    }

    public void startSleepingPostInstalledApps() {
        if (alarmManager !=null && sleeperIntent !=null) {
            // Any alarm already set for this intent is cancelled before scheduling.
            alarmManager.cancel(sleeperIntent);
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), sleeperIntent);
        // Repeats about once a day starting 15000 ms from now. The inexact timing lets the system
        // shift the alarms, and ELAPSED_REALTIME_WAKEUP wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, AlarmManager.INTERVAL_DAY, sleeperIntent);
    }
}
