/*
 * Wraps one Facebook SDK session for the whole app. initAccess copies the saved token and expiry
 * from preferences into the session, and isValid then checks both those preferences and the
 * session. auth first fetches a permission list from the Sonar server and then opens the SDK
 * authorize flow, using the current list if the fetch fails. The calling activity passes its
 * result back through authCallback so the flow can finish. Logout runs on a background thread.
 */
package me.sonar.android.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import me.sonar.android.R;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Social;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

@Singleton
public class FacebookHelper {
    @InjectResource(R.string.error_message) String errorString;

    @Inject
    PreferencesHelper preferencesHelper;

    @Inject
    SonarURL sonarURL;

    /**
     * Built once in the constructor from the app id resource; every method below works on this
     * same session.
     */
    private Facebook facebook;
    private Context appContext;

    /**
     * Permissions used when the server fetch fails. A successful fetch replaces this array, so a
     * later failed fetch falls back to the last server list, not to these built-in values.
     */
    private String[] permissionsList = {"offline_access",
                                    "user_about_me",
                                    "user_activities",
                                    "user_birthday",
                                    "user_education_history",
                                    "user_events",
                                    "user_groups",
                                    "user_hometown",
                                    "user_interests",
                                    "user_likes",
                                    "user_location",
                                    "user_photos",
                                    "user_status",
                                    "user_website",
                                    "user_work_history",
                                    "email",
                                    "user_checkins",
                                    "friends_checkins",
                                    "publish_stream",
                                    "read_stream",
                                    // For friends
                                    "friends_birthday",
                                    "friends_hometown",
                                    "friends_interests",
                                    "friends_work_history",
                                    "friends_location",
                                    "friends_about_me",
                                    "friends_activities",
                                    "friends_status",
                                    "friends_photos",
    };

    /**
     * Holds the most recent permission fetch; each auth call creates and starts a new one.
     */
    private AsyncGet<String[]> permissionsTask;

    @Inject
    public FacebookHelper(Context context, SonarURL sonarURL) {
        Ln.d("Initiating " + getClass().getSimpleName());
        // Keeps the application context for the fetch, token extension and logout, since these can
        // outlive the activity that started them.
        appContext = context.getApplicationContext();
        facebook = new Facebook(context.getString(R.string.facebook_app_id));
    }

    public Facebook getFacebook() {
        return facebook;
    }

    /**
     * A null token or a zero expiry is skipped, so the session keeps whatever value it already had
     * for that field.
     */
    public void initAccess() {
        String token = preferencesHelper.getProviderToken(Social.FACEBOOK);
        long expires = preferencesHelper.getProviderExpires(Social.FACEBOOK);

        if (token != null) facebook.setAccessToken(token);
        if (expires != 0) facebook.setAccessExpires(expires);
    }

    /**
     * True only when the stored provider state and the in-memory SDK session are both valid.
     */
    public boolean isValid() {
        return preferencesHelper.isProviderValid(Social.FACEBOOK) && facebook.isSessionValid();
    }

    /**
     * Returns before any dialog appears. The permission fetch runs asynchronously, and both of its
     * outcomes end in facebook.authorize with the same activity and listener.
     */
    public void auth(final Activity activity, final Facebook.DialogListener listener) {
        permissionsTask = new AsyncGet<String[]>(appContext, sonarURL.getFacebookPermissionsURL(), String[].class){

            @Override
            protected void onSuccess(String[] result) throws Exception {
                Ln.d("Success on FacebookPermissions: " + result);
                // Stored on the singleton, so it also shapes later auth calls.
                permissionsList = result;
                facebook.authorize(activity, permissionsList, listener);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // Fetch errors only log, then authorize with the current list, so the user still
                // gets the login dialog.
                Ln.d(e, "Exception getting Sonar FacebookPermissions list -- using default: " + url);
                facebook.authorize(activity, permissionsList, listener);
            }
        };

        permissionsTask.execute();
    }

    /**
     * Must receive the activity result for the authorize request, or the SDK never completes the
     * login and the listener is not called.
     */
    public void authCallback(int requestCode, int resultCode, Intent data) {
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    public String getAccessToken() {
        return facebook.getAccessToken();
    }

    public long getAccessExpires() {
        return facebook.getAccessExpires();
    }

    /**
     * Passes the application context so the refresh does not depend on the caller's lifetime.
     */
    public void extendAccess(Facebook.ServiceListener listener) {
        facebook.extendAccessTokenIfNeeded(appContext, listener);
    }

    /**
     * Each call starts a new thread. The caller is not told whether logout succeeded.
     */
    public void logout() {
        new logoutThread().start();
    }

    class logoutThread extends Thread {
        private logoutThread() {}

        @Override
        public void run() {
            try {
            // facebook.logout declares IOException, so it does I/O and is kept off the caller's
            // thread; failures are only logged.
            facebook.logout(appContext);
            } catch (IOException e) {
                Ln.d("Facebook logout failed");
                Ln.d(e);
            }
        }
    }

}
