/*
 * Sets up process-wide services when the application starts and asks the XMPP layer to disconnect
 * when it terminates. onCreate starts Urban Airship and routes push intents and notifications to
 * the app's own receiver and builder. Then, under a lock on the application object, it points
 * RoboGuice at its module array resource and initializes ACRA crash reporting. StrictMode is
 * turned on only in developer mode, and only when the platform factory returns an implementation.
 */
package me.sonar.android;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import me.sonar.android.connection.XmppHelperImpl;
import me.sonar.android.push.IntentReceiver;
import me.sonar.android.push.SonarPushNotificationBuilder;
import me.sonar.android.utility.IStrictMode;
import me.sonar.android.utility.PlatformSpecificImplementationFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import roboguice.RoboGuice;
import roboguice.util.Ln;

/**
 * Crash reports carry only these fields: report identity, app version, device and OS build
 * details, and the stack trace.
 */
@ReportsCrashes(customReportContent = {
        ReportField.REPORT_ID,
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.PHONE_MODEL,
        ReportField.BRAND,
        ReportField.ANDROID_VERSION,
        ReportField.BUILD,
        ReportField.STACK_TRACE
},
        formKey = "YOUR_ACRA_FORM_KEY")
public class SonarApplication extends Application {

    private static final boolean DEBUG = true;

    private static volatile boolean acraInitialized = false;

    @Override
    public void onCreate() {
        Ln.d("Creating Sonar Application");
        UAirship.takeOff(this);

        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        PushManager.shared().setNotificationBuilder(new SonarPushNotificationBuilder());
        PushManager.enablePush();

        synchronized (this) {
            // Looks up the roboguice_modules array by name in a fixed package rather than the
            // runtime one, so it still resolves when the build renames the manifest package;
            // getIdentifier returns 0 if no such resource exists.
            int roboguiceResourceId = getResources().getIdentifier("roboguice_modules", "array", SonarConstants.ROBOGUICE_MODULE_PACKAGE);

            Ln.d("explicitly setting resourceId of roboguice_modules to workaround roboguice bootstrap when package is dynamically set using rename-manifest flag in the build process: " + SonarConstants.ROBOGUICE_MODULE_PACKAGE);

            // Tells RoboGuice which array lists the modules, so injection uses the modules named
            // there.
            RoboGuice.setModulesResourceId(roboguiceResourceId);

            // ACRA is initialized only once per process
            if (!acraInitialized) {
                ACRA.init(this);
            }

            // Set inside the same lock as the check, so the flag turns true only once ACRA.init
            // has run; volatile keeps the static flag visible across threads.
            acraInitialized = true;
        }

        if (SonarConstants.DEVELOPER_MODE) {
            final IStrictMode strictMode = PlatformSpecificImplementationFactory.getStrictMode();
            if (strictMode != null) {
                strictMode.enableStrictMode();
            }
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 18001 for this
        // action and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 18001, new Intent(XmppHelperImpl.ACTION_DISCONNECT), PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged, so termination still completes.
            Ln.e(e, "error sending xmpp cancel");
        }
    }
}
