package me.sonar.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import me.sonar.android.connection.SonarURL;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.stub.SonarServer;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** What the tests share: the server stand-in, a signed-in user, and waiting on background work. */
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
}
