/*
 * Drives the settings and debug screens against a local HTTP server that is reset before each
 * test. Most tests start with openSettings, which stores a sign-in and lets the launcher hand off
 * to the homepage. It then waits for Twitter and XMPP to connect and opens settings from the menu,
 * leaving the preferences and homepage fields set for later checks. Row clicks are read back
 * through click, which returns the intent each row started. server reads the server's own state,
 * while storedFixes and sleepingPongs count what the location provider and alarm manager still
 * hold.
 */
package me.sonar.android;

import static me.sonar.android.TestSupport.get;
import static me.sonar.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;

import com.google.android.gcm.GCMRegistrar;
import com.urbanairship.push.PushManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import me.sonar.android.activity.AuthActivity;
import me.sonar.android.activity.DebugActivity;
import me.sonar.android.activity.FacebookActivity;
import me.sonar.android.activity.HomeActivity;
import me.sonar.android.activity.HomepageActivity;
import me.sonar.android.activity.SettingsActivity;
import me.sonar.android.activity.TweetActivity;
import me.sonar.android.activity.WebActivity;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.contentprovider.ChatContentProvider;
import me.sonar.android.contentprovider.LocationContentProvider;
import me.sonar.android.model.PongType;
import me.sonar.android.model.Social;
import me.sonar.android.model.SonarChat;
import me.sonar.android.receiver.SonarSleeperReceiver;
import me.sonar.android.service.SonarBackgroundService;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.DevicesHelper;
import me.sonar.android.utility.FriendsCache;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the homepage's menu, and the debug screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDebugTest {
    /**
     * Base URL of the local server that TestSupport starts; the About row's url extra and the
     * cookie set in the log-out test are compared with it.
     */
    private static final String API = "http://127.0.0.1:8089/";
    private Application app;
    /**
     * Filled by openSettings, or by the first-sign-in test, so assertions can read what the app
     * stored; homepage is kept because the log-out test clicks its friends tab.
     */
    private PreferencesHelper preferences;
    private HomepageActivity homepage;

    /**
     * Resetting the server before each test restores its starting data and empties its device
     * list, so one test's registrations or deletions do not reach the next.
     */
    @Before
    public void resetServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        server("POST", "stub/reset");
    }

    @Test
    public void settingsRowsStartTheirScreens() {
        // For this signed-in user Twitter shows as connected and LinkedIn does not. Each click
        // below returns the intent its row started, and the Social extra tells the shared auth
        // screen which provider to sign in with.
        SettingsActivity settings = openSettings("ann", "tok-ann");

        assertTrue(settings.findViewById(R.id.settings_twitter).isSelected());
        assertFalse(settings.findViewById(R.id.settings_linkedin).isSelected());
        assertEquals(Social.FOURSQUARE, click(settings, R.id.settings_foursquare).getSerializableExtra("social"));
        assertEquals(FacebookActivity.class.getName(), click(settings, R.id.settings_facebook).getComponent().getClassName());
        assertEquals(Social.TWITTER, click(settings, R.id.settings_twitter).getSerializableExtra("social"));
        assertEquals(Social.LINKEDIN, click(settings, R.id.settings_linkedin).getSerializableExtra("social"));

        // Share opens the tweet composer pre-filled through the content extra, Rate targets the
        // store by package id, and Feedback is a SENDTO mail to a single address.
        Intent tweet = click(settings, R.id.settings_share);
        assertEquals(TweetActivity.class.getName(), tweet.getComponent().getClassName());
        assertEquals("I use Sonar to meet people nearby.", tweet.getStringExtra("content"));
        assertEquals("market://details?id=me.sonar.android", click(settings, R.id.settings_rate).getDataString());
        Intent mail = click(settings, R.id.settings_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent about = click(settings, R.id.settings_about);
        assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(API + "about", about.getStringExtra("url"));

        // Presence flips on each click: the first click pauses sharing and updates the label,
        // checkbox and stored preference together, and the second turns it back on.
        settings.findViewById(R.id.settings_presence).performClick();
        assertEquals("Location sharing paused", ((TextView) settings.findViewById(R.id.settings_presence_text)).getText().toString());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_presence_checkbox)).isChecked());
        assertFalse(preferences.getPresence());
        settings.findViewById(R.id.settings_presence).performClick();
        assertTrue(preferences.getPresence());

        // With no store app on the phone, Rate does nothing.
        shadowOf(settings.getApplication()).checkActivities(true);
        assertNull(click(settings, R.id.settings_rate));
    }

    @Test
    public void debugRowFollowsTheServersFeatureFlag() {
        // The debug row follows a per-user flag from the server: the first user has it and the row
        // opens DebugActivity, while the second does not and the row is GONE.
        SettingsActivity ann = openSettings("ann", "tok-ann");
        assertEquals(View.VISIBLE, ann.findViewById(R.id.settings_debug).getVisibility());
        assertEquals(DebugActivity.class.getName(), click(ann, R.id.settings_debug).getComponent().getClassName());

        SettingsActivity ben = openSettings("ben", "tok-ben");
        assertEquals(View.GONE, ben.findViewById(R.id.settings_debug).getVisibility());
    }

    @Test
    public void logOutLeavesNothingOfTheUserBehind() throws Exception {
        SettingsActivity settings = openSettings("ann", "tok-ann");
        // Opening the friends tab fills FriendsCache, so the log-out checks below have a cache
        // entry to see removed.
        homepage.findViewById(R.id.tab_friends_text).performClick();
        waitFor(() -> get(FriendsCache.class).get("FRIENDS_CACHE_HASH") != null);
        // What a signed-in phone holds: a registered device, the web sign-in's cookie, a chat,
        // background location and the sleeping pong.
        get(DevicesHelper.class).registerGCMDevice();
        // Device registration runs in the background; a non-empty device id shows it has finished,
        // and the server's device list for this token then contains it.
        waitFor(() -> !preferences.getDeviceId().isEmpty());
        String device = preferences.getDeviceId();
        assertTrue(server("GET", "v1/devices?auth_token=tok-ann").contains(device));
        CookieManager.getInstance().setCookie(API, "auth_token=tok-ann");
        ChatHelper.updateChat(app, new SonarChat(false, ChatHelper.STATE_DELIVERED, "c1", "ben", "hi", 1L, "Ben", null, "v1:ann:ben"));
        // Starts the background service from the intent the launcher queued and runs one start
        // command. This schedules the sleeper alarm and requests the location updates that log out
        // must cancel.
        Robolectric.buildService(SonarBackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> sleepingPongs() == 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        settings.findViewById(R.id.settings_logout).performClick();
        // Log out asks for confirmation first. The test then waits for GCM's registration id to
        // clear as the sign that the asynchronous log-out has run, before checking each trace of
        // the user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> GCMRegistrar.getRegistrationId(app).isEmpty());

        // Each check covers one store: the server's devices, stored preferences, the self URL, the
        // web cookie, the chat provider, the friends cache, the Twitter, XMPP and push clients,
        // location updates and the sleeper alarm.
        assertFalse(server("GET", "v1/devices?auth_token=tok-ann").contains(device));
        assertNull(preferences.getAuthToken());
        assertNull(preferences.getSonarId());
        assertNull(preferences.getName());
        assertFalse(preferences.getProviderConnected(Social.TWITTER));
        assertFalse(get(SonarURL.class).getSelfURL().contains("tok-ann"));
        assertNull(CookieManager.getInstance().getCookie(API));
        Cursor chats = app.getContentResolver().query(ChatContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, chats.getCount());
        chats.close();
        assertNull(get(FriendsCache.class).get("FRIENDS_CACHE_HASH"));
        assertFalse(get(TwitterHelper.class).isAvailable());
        assertEquals(XmppHelper.XmppLoginState.LOGGED_OUT, get(XmppHelper.class).getXmppLoginState());
        assertEquals(-1, PushManager.deliverPush("hello", null));
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        assertEquals(0, sleepingPongs());

        // Log out finishes settings and starts the launcher, which, when built from that intent,
        // shows the signed-out sign-in buttons again.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertNotNull(home.findViewById(R.id.splash_fs_button));
    }

    /** On a fresh phone, the first web sign-in registers the device with GCM's id; log out removes it. */
    @Test
    public void firstSignInRegistersTheDeviceThatLogOutRemoves() throws Exception {
        // Starts with no stored sign-in: the Foursquare button opens AuthActivity, and browse
        // completes the web sign-in, after which the app registers this phone with the server.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.splash_fs_button).performClick();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestSupport.browse(auth, "&name=Zoe+Zed&outcome=complete");
        preferences = get(PreferencesHelper.class);
        waitFor(() -> !preferences.getDeviceId().isEmpty());
        String device = preferences.getDeviceId(), devices = "v1/devices?auth_token=" + preferences.getAuthToken();
        // The regex requires a device record with this phone's id, followed in that order by
        // platform android and build version 1 in the server's JSON.
        assertTrue(server("GET", devices).matches(".*\"id\":\"" + device + "\".*\"platform\":\"android\",\"buildVersion\":\"1\".*"));

        // Settings is built directly with no intent extras, and its log-out still removes the
        // device: the list for the same token ends up as an empty JSON array.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
        assertEquals("[]", server("GET", devices));
    }

    @Test
    public void deleteAccountRemovesTheUserFromTheServer() throws Exception {
        SettingsActivity settings = openSettings("ann", "tok-ann");

        // Delete asks for confirmation. Once settings finishes, the server rejects the old token
        // with 401, the token is gone locally, and the launcher has been started.
        settings.findViewById(R.id.settings_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);

        assertEquals("401", server("GET", "users/self.json?auth_token=tok-ann"));
        assertNull(preferences.getAuthToken());
        assertEquals(HomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugScreenShowsStoredFixesRefreshesClearsAndSavesPongs() {
        SettingsActivity settings = openSettings("ann", "tok-ann");
        LocationHelper locations = get(LocationHelper.class);
        // Two fixes 60000 ms apart, one explicit and one implicit pong, are stored before the
        // screen opens, so the list starts with two rows.
        locations.saveLocation(fix(37.7880, -122.4075, 1000000L), PongType.explicit);
        locations.saveLocation(fix(37.7890, -122.4075, 1060000L), PongType.implicit);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, click(settings, R.id.settings_debug)).setup().get();
        ListView list = (ListView) debug.findViewById(R.id.list_debug_location);
        assertEquals(2, list.getAdapter().getCount());

        // A pong stored while the screen is open shows after the action bar's refresh.
        locations.saveLocation(fix(37.7900, -122.4075, 1120000L), PongType.implicit);
        ArrayList<View> refresh = new ArrayList<View>();
        // The action bar's refresh item is found through its content description by searching the
        // whole decor view.
        debug.getWindow().getDecorView().findViewsWithText(refresh, "Refresh", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        refresh.get(0).performClick();
        assertEquals(3, list.getAdapter().getCount());

        Button savePongs = (Button) debug.findViewById(R.id.debug_save_pongs_button);
        assertEquals("Not Saving Pongs (Click to toggle)", savePongs.getText().toString());
        // With saving turned on, clearLocations leaves the stored rows in place, so all three
        // fixes are still in the provider afterwards.
        savePongs.performClick();
        assertEquals("Saving Pongs (Click to toggle)", savePongs.getText().toString());
        locations.clearLocations();
        assertEquals(3, storedFixes());

        Button log = (Button) debug.findViewById(R.id.debug_log_button);
        // The log button switches to the log view: its label becomes View Locations and the save
        // button is hidden. A second click returns to the list of three fixes.
        log.performClick();
        assertEquals("View Locations", log.getText().toString());
        assertEquals(View.INVISIBLE, savePongs.getVisibility());
        log.performClick();
        assertEquals(3, list.getAdapter().getCount());

        // Clear empties both the list and the location provider, even while saving pongs is on.
        debug.findViewById(R.id.debug_clear_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, storedFixes());
    }

    @Test
    public void debugRowsGiveDistanceAndSpeedFromTheFixBefore() {
        // The later fix is stored first, yet the earlier, explicit fix is listed first. The two
        // fixes are 1002500 - 1000000 = 2500 ms apart, so the second row's velocity is its
        // distance divided by 2.5 seconds.
        SettingsActivity settings = openSettings("ann", "tok-ann");
        Location first = fix(37.7880, -122.4075, 1000000L);
        Location second = fix(37.7890, -122.4075, 1002500L);
        get(LocationHelper.class).saveLocation(second, PongType.implicit);
        get(LocationHelper.class).saveLocation(first, PongType.explicit);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, click(settings, R.id.settings_debug)).setup().get();
        ListView list = (ListView) debug.findViewById(R.id.list_debug_location);
        // List rows exist as children only after a measure and layout pass, so the window is laid
        // out at 480 by 800 before getChildAt is called.
        View root = debug.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        View firstRow = list.getChildAt(0);
        // The row with no fix before it reports zero distance, zero velocity and no other fix's
        // latitude.
        assertEquals("Dist: 0.00000000", text(firstRow, R.id.debug_location_distance));
        assertEquals("Velocity: 0.000000", text(firstRow, R.id.debug_location_velocity));
        assertEquals("Location null", text(firstRow, R.id.debug_other_latitude));
        float meters = second.distanceTo(first);
        View secondRow = list.getChildAt(1);
        // The expected strings are built with String.format the same way the row shows them: eight
        // decimals for distance and %f's six for velocity.
        assertEquals(String.format("Dist: %.8f", meters), text(secondRow, R.id.debug_location_distance));
        assertEquals(String.format("Velocity: %f", meters / 2.5f), text(secondRow, R.id.debug_location_velocity));
        assertEquals("Lat: 37.78800000", text(secondRow, R.id.debug_other_latitude));
        assertEquals(View.VISIBLE, secondRow.findViewById(R.id.debug_other_time).getVisibility());
        // Scrolled off, the first row's view comes back for the second fix.
        View recycled = list.getAdapter().getView(1, firstRow, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.debug_other_time).getVisibility());
    }

    /**
     * Counts rows through the content provider directly, regardless of what the debug list shows.
     */
    private int storedFixes() {
        Cursor rows = app.getContentResolver().query(LocationContentProvider.CONTENT_URI, null, null, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a GPS fix with 20 m accuracy; the time is in milliseconds, which the 2.5 second
     * velocity check depends on.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(20f);
        return location;
    }

    /** Signs in as the app does on start (HomeActivity loads the user, then starts Twitter, XMPP and push) and opens settings from the homepage's menu. */
    private SettingsActivity openSettings(String sonarId, String token) {
        // Stores the sign-in, then waits for the launcher to finish and builds the homepage from
        // the intent it started.
        preferences = TestSupport.signIn(sonarId, token);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(home::isFinishing);
        homepage = Robolectric.buildActivity(HomepageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits for Twitter and XMPP so that settings opens with the full signed-in state, which
        // the log-out test later tears down.
        waitFor(() -> get(TwitterHelper.class).isAvailable()
                && get(XmppHelper.class).getXmppLoginState() == XmppHelper.XmppLoginState.LOGGED_IN);
        shadowOf(homepage).clickMenuItem(R.id.menu_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(homepage).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the next activity the row started, or null when the click started none.
     */
    private static Intent click(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Counts scheduled alarms whose saved intent names SonarSleeperReceiver explicitly and has no
     * action; alarms for that receiver that carry an action are not counted.
     */
    private int sleepingPongs() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && SonarSleeperReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getAction() == null) n++;
        }
        return n;
    }

    /** The body of the stand-in's answer, or its status when that is not 2xx. */
    private static String server(String method, String path) throws Exception {
        HttpURLConnection c = TestSupport.open(method, path, null, null);
        // Integer division by 100 maps any code from 200 to 299 to 2, so 204 returns the body
        // while 401 returns the string 401.
        return c.getResponseCode() / 100 != 2 ? String.valueOf(c.getResponseCode()) : TestSupport.body(c);
    }
}
