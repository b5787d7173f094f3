package me.sonar.android.push;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.urbanairship.push.PushManager;

import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.HomeActivity;
import me.sonar.android.activity.InboxActivity;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.PushNotificationHelper;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Urban Airship's intent receiver (SonarApplication) and the target of the notification intents
 * that PushNotificationHelper builds:
 * - a received push: its "id" extra (the server notification) goes to
 *   PushNotificationHelper.addNewBuildThread, which fetches it and posts the notification;
 * - launchchicklet ("id"): the recommendation was tapped; opens the profile of its person;
 * - launchchat ("sonar_chat_user", "notification_id"): opens the chat;
 * - launchinbox: several recommendations were tapped; opens the inbox's activity tab;
 * - launchdefault ("id") and Urban Airship's notification-opened: opens the app;
 * - clear ("notification_id", "user_sonar_id"): the notification was dismissed.
 * A tapped notification's messages are dropped from PushNotificationHelper, as a dismissed one's.
 */
public class IntentReceiver extends RoboBroadcastReceiver {

    public static final String ACTION_LAUNCH_CHICKLET = "me.sonar.android.action.launchchicklet";
    public static final String ACTION_LAUNCH_CHAT = "me.sonar.android.action.launchchat";
    public static final String ACTION_LAUNCH_INBOX = "me.sonar.android.action.launchinbox";
    public static final String ACTION_LAUNCH_DEFAULT = "me.sonar.android.action.launchdefault";
    public static final String ACTION_CLEAR = "me.sonar.android.action.clear";

    /**
     * The server notification id, in a push's extras and in the launch intents.
     */
    public static final String EXTRA_ID = "id";

    private static final int INBOX_TAB_ACTIVITY = 1;

    @Inject
    PushNotificationHelper pushNotificationHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Ln.d("IntentReceiver received: " + action);
        if (action == null)
            return;

        if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            String id = intent.getStringExtra(EXTRA_ID);
            Ln.i("Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT) + " [id " + id + "]");
            if (id != null) {
                pushNotificationHelper.addNewBuildThread(id);
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            startActivity(context, new Intent(context, HomeActivity.class));
        } else if (ACTION_LAUNCH_CHICKLET.equals(action)) {
            pushNotificationHelper.removeAllNotifications(PushNotificationHelper.REC_ID, null);
            pushNotificationHelper.addNewChickletThread(intent.getStringExtra(EXTRA_ID));
        } else if (ACTION_LAUNCH_CHAT.equals(action)) {
            SonarChatUser chatUser = intent.getParcelableExtra(ExtraKeysHelper.KEY_SONAR_CHAT_USER);
            int notificationId = intent.getIntExtra("notification_id", -1);
            pushNotificationHelper.removeAllNotifications(notificationId, chatUser != null ? chatUser.getSonarId() : null);
            if (chatUser != null) {
                startActivity(context, new Intent(context, ChatActivity.class).putExtra(ExtraKeysHelper.KEY_SONAR_CHAT_USER, chatUser));
            }
        } else if (ACTION_LAUNCH_INBOX.equals(action)) {
            pushNotificationHelper.removeAllNotifications(PushNotificationHelper.REC_ID, null);
            startActivity(context, new Intent(context, InboxActivity.class).putExtra(ExtraKeysHelper.KEY_INIT_TAB, INBOX_TAB_ACTIVITY));
        } else if (ACTION_LAUNCH_DEFAULT.equals(action)) {
            pushNotificationHelper.removeAllNotifications(PushNotificationHelper.DEFAULT_ID, null);
            startActivity(context, new Intent(context, HomeActivity.class));
        } else if (ACTION_CLEAR.equals(action)) {
            pushNotificationHelper.removeAllNotifications(
                    intent.getIntExtra("notification_id", -1),
                    intent.getStringExtra("user_sonar_id"));
        }
    }

    /**
     * A receiver has no task of its own, so the screen starts in a new one.
     */
    private void startActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
