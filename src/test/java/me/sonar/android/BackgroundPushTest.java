package me.sonar.android;

import static me.sonar.android.TestSupport.get;
import static me.sonar.android.TestSupport.http;
import static me.sonar.android.TestSupport.signIn;
import static me.sonar.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.urbanairship.push.PushManager;

import java.util.Collections;

import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.ChickletActivity;
import me.sonar.android.async.AsyncBackgroundPong;
import me.sonar.android.model.PongType;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.receiver.SonarSleeperReceiver;
import me.sonar.android.service.SonarBackgroundService;
import me.sonar.android.utility.BackgroundTasks;
import me.sonar.android.utility.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Background location and pong, push registration and received pushes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPushTest {
    private Application app;
    private LocationManager locationManager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        http("POST", "stub/reset", null, null);
        signIn("ann", "tok-ann");
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The homepage start runs the background service; its alarms and location requests reach the receivers. */
    @Test
    public void backgroundServiceSetsAlarmsAndAFixMovesTheUser() throws Exception {
        get(BackgroundTasks.class).initAlways();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SonarBackgroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SonarBackgroundService.class, service).create().startCommand(0, 1);
        waitFor(() -> alarms.getScheduledAlarms().size() == 3);

        alarms.fireAlarm(alarm(SonarSleeperReceiver.POST_APPS));
        waitFor(() -> http("GET", "users/ann/apps", "tok-ann", null).contains("\"me.sonar.android\""));

        alarms.fireAlarm(alarm(AsyncBackgroundPong.RESTART_ALARM_INTENT));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(SonarBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Ann takes a trip to New York: the network fix goes to the app's location request.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.7420, -73.9890, 40, 0));
        waitFor(() -> http("GET", "v1/userlocations", "tok-ann", null).contains("40.742"));
        assertTrue(http("GET", "nearby.json?lat=40.7411&lng=-73.9897", "tok-finn", null).contains("\"sonarId\":\"ann\""));
    }

    /** The sleeper alarm posts the best stored fix (a much more accurate one beats newer coarse ones) and asks for a new one. */
    @Test
    public void sleeperAlarmPostsTheBestOfSeveralFixes() throws Exception {
        LocationHelper locationHelper = get(LocationHelper.class);
        locationHelper.saveLocation(fix("network", 37.7000, -122.4000, 500, 0), PongType.explicit);
        locationHelper.saveLocation(fix("gps", 37.7880, -122.4075, 20, 300000), PongType.explicit);
        locationHelper.saveLocation(fix("network", 37.7500, -122.4500, 300, 600000), PongType.explicit);
        locationHelper.startSleepingPong();

        alarms.fireAlarm(alarm(null));
        waitFor(() -> !http("GET", "v1/userlocations", "tok-ann", null).equals("[]"));
        assertTrue(http("GET", "v1/userlocations", "tok-ann", null).startsWith("[{\"lat\":37.788,\"lng\":-122.4075,\"accuracy\":20"));

        waitFor(() -> locationHelper.findBestLocation() == null); // the pong has cleared the stored fixes
        // No fix was known, so the alarm asked for a fresh one: it comes to BackgroundLocationListener.
        shadowOf(locationManager).simulateLocation(fix("gps", 40.7420, -73.9890, 40, 0));
        waitFor(() -> http("GET", "v1/userlocations", "tok-ann", null).startsWith("[{\"lat\":40.742"));
    }

    /** The homepage start registers the Urban Airship id (a sign-in's GCM id: SettingsDebugTest). */
    @Test
    public void deviceRegistersForPush() throws Exception {
        String apid = PushManager.shared().getPreferences().getPushId();
        get(BackgroundTasks.class).initAlways();
        waitFor(() -> http("GET", "v1/devices", "tok-ann", null).contains(apid));
    }

    /** A chat push shows Ben's message beside a generic one, and its tap opens the chat with Ben. */
    @Test
    public void chatPushShowsNotificationThatOpensTheChat() throws Exception {
        PushManager.deliverPush("Ben Brooks: See you at Blue Bottle?", Collections.singletonMap("id", "n2"));
        waitFor(() -> notifications.size() == 1);
        PushManager.deliverPush("Eve Evans checked in", Collections.singletonMap("id", "n3"));
        waitFor(() -> notifications.size() == 2);

        Notification chat = null;
        for (Notification n : notifications.getAllNotifications())
            if (String.valueOf(n.tickerText).startsWith("Ben Brooks")) chat = n;
        assertEquals("Ben Brooks: See you at Blue Bottle?", shadowOf(chat).getContentText().toString());
        // Swiping the chat away tells the app that it was Ben's, though another came after it.
        assertEquals("ben", shadowOf(chat.deleteIntent).getSavedIntent().getStringExtra("user_sonar_id"));

        chat.contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ben", ((SonarChatUser) started.getParcelableExtra("sonar_chat_user")).getSonarId());
    }

    /** A recommendation push's tap opens the profile of the person recommended. */
    @Test
    public void recommendationPushOpensTheProfile() throws Exception {
        PushManager.deliverPush("Dan Diaz is nearby", Collections.singletonMap("id", "n1"));
        waitFor(() -> notifications.size() == 1);

        notifications.getAllNotifications().get(0).contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChickletActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p-dan", started.getStringExtra("user_hash"));
    }

    /** The scheduled alarm whose intent has this action (null: none). */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (String.valueOf(action).equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getAction()))) return a;
        throw new AssertionError("no alarm for " + action);
    }

    private static Location fix(String provider, double lat, double lng, float accuracy, long age) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }
}
