/*
 * Stand-in for the Urban Airship push library: no registry here serves it, and there is no push
 * service to reach. enablePush makes the device's push id (APID) locally; deliverPush is the
 * stand-in's entry point that hands a push to the app the way the service would.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

import java.util.Map;
import java.util.UUID;

public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_APID = "com.urbanairship.push.APID";

    private static PushManager instance;

    private final Context context;
    private final PushPreferences preferences;
    private Class<? extends BroadcastReceiver> intentReceiver;
    private PushNotificationBuilder notificationBuilder;

    private PushManager(Context context) {
        this.context = context;
        this.preferences = new PushPreferences(context);
    }

    /**
     * @throws IllegalStateException before UAirship.takeOff.
     */
    public static synchronized PushManager shared() {
        Context appContext = UAirship.shared().getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new PushManager(appContext);
        }
        return instance;
    }

    /**
     * Turns push on. The first time it makes the APID; each time push goes from off to on the
     * intent receiver gets ACTION_REGISTRATION_FINISHED with EXTRA_APID.
     */
    public static void enablePush() {
        PushManager manager = shared();
        boolean newId = manager.preferences.ensurePushId();
        boolean wasEnabled = manager.preferences.isPushEnabled();
        manager.preferences.setPushEnabled(true);
        if (newId || !wasEnabled) {
            Intent intent = manager.receiverIntent(ACTION_REGISTRATION_FINISHED);
            if (intent != null) {
                intent.putExtra(EXTRA_APID, manager.preferences.getPushId());
                manager.context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Turns push off; deliverPush then drops pushes. The APID is kept.
     */
    public static void disablePush() {
        shared().preferences.setPushEnabled(false);
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        this.intentReceiver = receiver;
    }

    public void setNotificationBuilder(PushNotificationBuilder builder) {
        this.notificationBuilder = builder;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    /**
     * Stand-in entry point: a push arrives. When push is enabled, the registered builder makes its
     * notification, which is posted under the builder's next id (a notification without a tap
     * action gets one that sends ACTION_NOTIFICATION_OPENED to the intent receiver); then the
     * intent receiver gets ACTION_PUSH_RECEIVED with EXTRA_ALERT, EXTRA_PUSH_ID,
     * EXTRA_NOTIFICATION_ID and each of the extras.
     *
     * @return the notification id, 0 when no notification was posted, or -1 when push is disabled.
     */
    public static int deliverPush(String alert, Map<String, String> extras) {
        PushManager manager = shared();
        if (!manager.preferences.isPushEnabled()) return -1;

        String pushId = UUID.randomUUID().toString();
        int notificationId = 0;
        PushNotificationBuilder builder = manager.notificationBuilder;
        if (builder != null) {
            Notification notification = builder.buildNotification(alert, extras);
            if (notification != null) {
                notificationId = builder.getNextId(alert, extras);
                if (notification.contentIntent == null) {
                    Intent opened = manager.pushIntent(ACTION_NOTIFICATION_OPENED, alert, extras, pushId, notificationId);
                    if (opened != null) {
                        notification.contentIntent = PendingIntent.getBroadcast(manager.context, notificationId, opened,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                }
                NotificationManager notificationManager =
                        (NotificationManager) manager.context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
        }

        Intent received = manager.pushIntent(ACTION_PUSH_RECEIVED, alert, extras, pushId, notificationId);
        if (received != null) manager.context.sendBroadcast(received);
        return notificationId;
    }

    private Intent pushIntent(String action, String alert, Map<String, String> extras, String pushId, int notificationId) {
        Intent intent = receiverIntent(action);
        if (intent == null) return null;
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        intent.putExtra(EXTRA_ALERT, alert);
        intent.putExtra(EXTRA_PUSH_ID, pushId);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return intent;
    }

    /**
     * @return an explicit intent for the registered intent receiver, or null when none is set.
     */
    private Intent receiverIntent(String action) {
        if (intentReceiver == null) return null;
        return new Intent(action).setClass(context, intentReceiver);
    }
}
