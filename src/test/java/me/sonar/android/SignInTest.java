/*
 * Runs sign-in flows end to end under Robolectric against a local HTTP server that is reset before
 * each test. It covers web sign-in through AuthActivity, Facebook sign-in, the first-run connect
 * screen, a returning user, a provider needing re-authorization and the in-app web pages. Flows
 * move from screen to screen by building the activity the previous one started, through next, and
 * browse finishes a web sign-in with the outcome given as a query fragment. Results are read from
 * PreferencesHelper, toasts, dialogs and the server's JSON, and XMPP is disconnected after every
 * test.
 */
package me.sonar.android;

import static me.sonar.android.TestSupport.browse;
import static me.sonar.android.TestSupport.findText;
import static me.sonar.android.TestSupport.http;
import static me.sonar.android.TestSupport.next;
import static me.sonar.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;

import me.sonar.android.activity.AuthActivity;
import me.sonar.android.activity.FacebookActivity;
import me.sonar.android.activity.HomeActivity;
import me.sonar.android.activity.HomepageActivity;
import me.sonar.android.activity.WebActivity;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.model.Social;
import me.sonar.android.service.SonarBackgroundService;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Web and Facebook sign-in, the first run, the returning user, the web pages. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Base URL of the local server; requests made with it go straight to the server, not through
     * the app.
     */
    private static final String API = "http://127.0.0.1:8089/";

    @Before
    public void resetServer() throws Exception {
        TestSupport.startServer();
        // Resetting the server restores its starting users and tokens, so flows that change a
        // provider or a device do not leak into other tests.
        http("POST", API + "stub/reset", null, null);
    }

    /** The homepage's background tasks log in to XMPP; no login outlives its test. */
    @After
    public void disconnect() {
        TestSupport.get(XmppHelper.class).disconnect();
    }

    @Test
    public void webSignInFromLauncher() throws Exception {
        // Fixing ANDROID_ID makes the installation id's prefix predictable for the MD5 check
        // below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.splash_fs_button).performClick();
        AuthActivity auth = next(home.get(), AuthActivity.class).get();
        assertEquals("Sign in with Foursquare", auth.getSupportActionBar().getTitle());

        CookieManager.getInstance().setCookie(API, "last_visit="); // a cookie of the site's with no value
        browse(auth, "&name=Zoe+Zed&outcome=complete");
        // Sign-in finishes AuthActivity asynchronously, so the test waits before reading the toast
        // and the stored name.
        waitFor(() -> auth.isFinishing());
        assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());
        PreferencesHelper preferences = TestSupport.get(PreferencesHelper.class);
        assertEquals("Zoe Zed", preferences.getName());
        // The installation id starts with the MD5 of this phone's id, in hex.
        StringBuilder md5 = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, 32 characters in all, and
        // the installation id must continue with a colon after them.
        for (byte b : MessageDigest.getInstance("MD5").digest("phone-1".getBytes("UTF-8"))) md5.append(String.format("%02x", b));
        assertTrue(preferences.getInstallationId().startsWith(md5 + ":"));
        assertFalse(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());

        // Back on the launcher: the first-run screen, Foursquare already connected.
        home.pause().stop().restart().resume();
        assertEquals("Connected", ((TextView) home.get().findViewById(R.id.splash_fs_text)).getText().toString());
        assertFalse(home.get().findViewById(R.id.splash_fs_button).isEnabled());
        assertTrue(home.get().findViewById(R.id.splash_tw_button).isEnabled());
    }

    @Test
    public void facebookSignInThenTokenRefresh() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.splash_fb_button).performClick();
        FacebookActivity facebook = next(home.get(), FacebookActivity.class).get();
        // FacebookActivity signs in with no further clicks and finishes itself; the server's
        // profile then holds the same Facebook token that the phone stored.
        waitFor(() -> facebook.isFinishing());
        assertEquals("You are signed in.", ShadowToast.getTextOfLatestToast());
        PreferencesHelper preferences = TestSupport.get(PreferencesHelper.class);
        String token = preferences.getAuthToken();
        String fbToken = preferences.getProviderToken(Social.FACEBOOK);
        assertTrue(http("GET", API + "users/self.json", token, null).contains("\"token\":\"" + fbToken + "\""));
        assertTrue(preferences.getName().startsWith("Facebook User"));

        // Back on the launcher, the Facebook token is refreshed and posted to the server.
        home.pause().stop().restart().resume();
        assertFalse(home.get().findViewById(R.id.splash_fb_button).isEnabled());
        waitFor(() -> !fbToken.equals(preferences.getProviderToken(Social.FACEBOOK)));
        String fresh = preferences.getProviderToken(Social.FACEBOOK);
        assertTrue(http("GET", API + "users/self.json", token, null).contains("\"token\":\"" + fresh + "\""));
    }

    @Test
    public void returningUserGoesToHomepage() throws Exception {
        // A stored sign-in without the first-run flag sends the launcher straight to the homepage
        // once it has loaded the user's profile, which supplies the name.
        TestSupport.signIn("ann", "tok-ann");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> home.get().isFinishing());
        assertEquals(HomepageActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann Archer", TestSupport.get(PreferencesHelper.class).getName());

        // The background tasks: the service, the device, Twitter and XMPP.
        assertEquals(SonarBackgroundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Each background task is awaited separately because each completes asynchronously: the
        // device appears on the server, then Twitter and XMPP become ready.
        waitFor(() -> http("GET", API + "v1/devices", "tok-ann", null).contains("android"));
        TwitterHelper twitter = TestSupport.get(TwitterHelper.class);
        waitFor(() -> twitter.isAvailable());
        XmppHelper xmpp = TestSupport.get(XmppHelper.class);
        waitFor(() -> xmpp.getXmppLoginState() == XmppHelper.XmppLoginState.LOGGED_IN);
    }

    @Test
    public void firstRunConnectsTwitterThenDone() throws Exception {
        PreferencesHelper preferences = TestSupport.signIn("finn", "tok-finn");
        // Setting the first-time flag with Foursquare already connected makes the launcher show
        // the first-run screen, identified by its Skip button.
        preferences.setFirstTimeSignup(true);
        preferences.setProviderConnected(Social.FOURSQUARE, true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertNotNull(findText(home.get(), "Skip"));

        home.get().findViewById(R.id.splash_tw_button).performClick();
        AuthActivity auth = next(home.get(), AuthActivity.class).get();
        // Completing Twitter's web sign-in returns to the launcher. After a restart Twitter reads
        // Connected, and Done leaves for the homepage and clears the first-time flag.
        browse(auth, "&outcome=complete");
        waitFor(() -> auth.isFinishing());
        TwitterHelper twitter = TestSupport.get(TwitterHelper.class);
        waitFor(() -> twitter.isAvailable());

        home.pause().stop().restart().resume();
        assertEquals("Connected", ((TextView) home.get().findViewById(R.id.splash_tw_text)).getText().toString());
        findText(home.get(), "Done").performClick();
        assertEquals(HomepageActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preferences.getFirstTimeSignup());
    }

    @Test
    public void webPagesOpenInWebActivity() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The terms link opens WebActivity, which holds its WebView as the first child of the web
        // layout and loads the server's terms page.
        home.findViewById(R.id.splash_terms).performClick();
        WebActivity terms = next(home, WebActivity.class).get();
        assertEquals("Terms of use", terms.getSupportActionBar().getTitle());
        WebView web = (WebView) ((LinearLayout) terms.findViewById(R.id.web_layout)).getChildAt(0);
        assertEquals(API + "terms", shadowOf(web).getLastLoadedUrl());
    }

    /** The web sign-in's cancel ending closes the screen; its error ending shows the error dialog. */
    @Test
    public void webSignInCancelAndError() throws Exception {
        // The same LinkedIn intent starts both screens, so only the browsed outcome differs
        // between them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtra("social", Social.LINKEDIN);
        AuthActivity cancelled = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        browse(cancelled, "&outcome=cancel");
        assertTrue(cancelled.isFinishing());
        assertNull(TestSupport.get(PreferencesHelper.class).getAuthToken());

        AuthActivity failed = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        browse(failed, "&outcome=error");
        // On error the screen stays open behind a dialog, and neither ending stores a token.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Something went wrong. Please try again.", shadowOf(dialog).getMessage().toString());
        assertFalse(failed.isFinishing());
        assertNull(TestSupport.get(PreferencesHelper.class).getAuthToken());
    }

    /** Dan's LinkedIn is invalid: the prompt shows the server's reason and signs him in again. */
    @Test
    public void invalidProviderPromptsReauth() throws Exception {
        TestSupport.signIn("dan", "tok-dan");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The launcher shows a progress dialog while loading, so the wait skips it and stops at
        // the first other dialog, which carries the server's reason.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("LinkedIn token expired", shadowOf(dialog).getMessage().toString());
        // Accepting keeps the launcher open and starts the LinkedIn sign-in for the same user.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(home.get().isFinishing());

        AuthActivity auth = next(home.get(), AuthActivity.class).get();
        assertEquals("Sign in with LinkedIn", auth.getSupportActionBar().getTitle());
        browse(auth, "&outcome=complete");
        waitFor(() -> auth.isFinishing());
        // The regex finds the linkedin provider entry and requires valid true inside the same JSON
        // object, before its closing brace.
        assertTrue(http("GET", API + "users/self.json", "tok-dan", null).matches(".*\"provider\":\"linkedin\"[^}]*\"valid\":true.*"));

        // With the provider valid again, the restarted launcher goes on to the homepage.
        home.pause().stop().restart().resume();
        waitFor(() -> home.get().isFinishing());
        assertEquals(HomepageActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Skip leaves the first-run screen for good: the next start fetches the profile instead. */
    @Test
    public void firstRunSkip() throws Exception {
        PreferencesHelper preferences = TestSupport.signIn("finn", "tok-finn");
        preferences.setFirstTimeSignup(true);
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        findText(first, "Skip").performClick();
        assertTrue(first.isFinishing());
        assertEquals(HomepageActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // There is no Twitter button on the second start: the launcher skips the first-run screen,
        // loads the profile and finishes.
        assertNull(again.findViewById(R.id.splash_tw_button));
        waitFor(() -> again.isFinishing());
        assertEquals("Finn Fox", preferences.getName());
    }
}
