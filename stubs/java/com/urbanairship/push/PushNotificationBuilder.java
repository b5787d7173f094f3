/*
 * Stand-in for the Urban Airship push library: the builder type that PushManager asks for the
 * notification of each push it receives.
 */
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {

    /**
     * @return the notification to post for this push, or null to post none.
     */
    Notification buildNotification(String alert, Map<String, String> extras);

    /**
     * @return the NotificationManager id to post this push's notification under.
     */
    int getNextId(String alert, Map<String, String> extras);
}
