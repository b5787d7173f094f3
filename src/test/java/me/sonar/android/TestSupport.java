package me.sonar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import me.sonar.android.activity.AuthActivity;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.stub.SonarServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/** What the tests share: the server stand-in, a signed-in user, waiting on background work, and the screens. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startServer() {
        SonarServer.startOnce();
    }

    public static <T> T get(Class<T> type) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** Signs a seed user in as the app does after its sign-in, before any screen opens. */
    public static PreferencesHelper signIn(String sonarId, String authToken) {
        startServer();
        PreferencesHelper preferences = get(PreferencesHelper.class);
        preferences.setAuthToken(authToken);
        preferences.setSonarId(sonarId);
        preferences.setFirstTimeSignup(false);
        // SonarURL was made when the app started, before these preferences were there.
        get(SonarURL.class).setAuthToken(authToken);
        get(SonarURL.class).setSonarId(sonarId);
        return preferences;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A call to the server stand-in: a path below SonarServer.BASE or a whole URL, the token (when
     * not null) in the auth_token header, the form (when not null) posted form-encoded. The form is
     * sent already; the answer is not read yet.
     */
    public static HttpURLConnection open(String method, String pathOrUrl, String token, String form) throws IOException {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : SonarServer.BASE + pathOrUrl;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("auth_token", token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        return c;
    }

    /** The body of the answer to a call {@link #open} makes. */
    public static String http(String method, String pathOrUrl, String token, String form) throws IOException {
        return body(open(method, pathOrUrl, token, form));
    }

    /** The answer's body; on 400 and up, the error's. */
    public static String body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        if (in != null) in.close();
        return body.toString("UTF-8");
    }

    /** The intent of the screen the given one started last, which must be of this type. */
    public static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen the given one started last, built from its intent and started as the system would; posted work is run first. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(type, started(from, type)).setup();
    }

    /** The first view showing this text on the screen (the action bar included), or null; posted work is run first. */
    public static View findText(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Does what the browser would: loads the page the WebView was given with the stand-in's choice
     * added, keeps the auth_token cookie and hands the redirect to the activity's WebViewClient.
     */
    public static void browse(AuthActivity auth, String choice) throws Exception {
        WebView web = (WebView) ((LinearLayout) auth.findViewById(R.id.web_layout)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection c = open("GET", url + choice, null, null);
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) CookieManager.getInstance().setCookie(SonarServer.BASE, cookie);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
    }
}
