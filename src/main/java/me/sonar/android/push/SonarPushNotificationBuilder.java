package me.sonar.android.push;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.utility.PushNotificationHelper;

/**
 * Urban Airship's notification builder. A push that names a server notification (extra "id") gets
 * no notification here: IntentReceiver hands the id to PushNotificationHelper, which fetches it
 * and builds the chat, recommendation or generic notification. A push with only an alert gets a
 * plain notification in PushNotificationHelper's generic slot; tapping it opens the app through
 * IntentReceiver.
 */
public class SonarPushNotificationBuilder implements PushNotificationBuilder {

    public SonarPushNotificationBuilder() {
    }

    @Override
    public Notification buildNotification(String alert, Map<String, String> extras) {
        if (extras != null && extras.get(IntentReceiver.EXTRA_ID) != null) {
            return null;
        }
        if (alert == null || alert.length() == 0) {
            return null;
        }

        Context context = UAirship.shared().getApplicationContext();
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(alert)
                .setTicker(alert)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
        notification.defaults |= Notification.DEFAULT_ALL;
        return notification;
    }

    @Override
    public int getNextId(String alert, Map<String, String> extras) {
        return PushNotificationHelper.DEFAULT_ID;
    }
}
