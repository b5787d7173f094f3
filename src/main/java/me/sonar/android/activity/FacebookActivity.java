/*
 * Runs a Facebook login as soon as it is created and, on success, posts the Facebook access token
 * to the Sonar server. It stores the returned provider and user credentials in preferences, then
 * fetches the user's own profile before closing. onCreate starts the login with
 * facebookDialogListener, and onActivityResult hands the login result to facebookHelper. The
 * listener's onComplete does the post, and its success handler chains into updateSelf. On failure
 * the activity either shows the shared error dialog, whose OK button finishes it, or shows a short
 * toast and finishes.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.inject.Inject;

import java.util.List;

import me.sonar.android.R;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.async.AsyncPost;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Self;
import me.sonar.android.model.SelfAuthorization;
import me.sonar.android.model.Social;
import me.sonar.android.social.FacebookHelper;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.BackgroundTasks;
import me.sonar.android.utility.StringHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

@ContentView(R.layout.activity_facebook)
public class FacebookActivity extends TemplateActivity {

    /**
     * Two minutes: 1000 ms × 60 × 2 = 120000 ms.
     */
    private static final long SIGNUP_DELTA_TIME_IN_MILLIS = 1000 * 60 * 2;

    @InjectResource(R.string.error_message) String errorString;
    @InjectResource(R.string.auth_success) String successString;

    @Inject AnalyticsHelper analyticsHelper;
    @Inject BackgroundTasks backgroundTasks;
    @Inject SonarURL sonarURL;
    @Inject FacebookHelper facebookHelper;

    private AlertDialog errorDialog;
    /**
     * Set in the post's onSuccess: true when preferences held no user auth token before this
     * login's token was saved.
     */
    private boolean signUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Access is initialised before auth starts the login flow, whose outcome reaches
        // facebookDialogListener.
        facebookHelper.initAccess();
        facebookHelper.auth(this, facebookDialogListener);

        // Built once and shared by the listener's showErrorDialog. OK cancels it and finishes the
        // activity. Because it is cancelable, dismissing it with back skips onClick and leaves the
        // activity open.
        errorDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_message)
                .setCancelable(true)
                .setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // If handling the login result throws, the attempt ends: the loading dialog is
            // stopped, an error toast is shown and the activity closes.
            facebookHelper.authCallback(requestCode, resultCode, data);
        } catch (Exception e) {
            Ln.e(e, "Error with result");

            stopLoadingDialog();
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private final Facebook.DialogListener facebookDialogListener = new Facebook.DialogListener() {
        public void onComplete(Bundle values) {
            // The loading dialog stays up across both requests and is stopped only in updateSelf's
            // callbacks or in this post's onException.
            showLoadingDialog(null);

            String url = sonarURL.postProviderURL();
            // The body combines the provider's JSON name, the current Facebook access token and
            // the analytics id.
            String params = sonarURL.postProviderParams(Social.FACEBOOK.getJson(), facebookHelper.getAccessToken(), analyticsHelper.getAnalyticsId());

            new AsyncPost<SelfAuthorization>(FacebookActivity.this, url, params, SelfAuthorization.class) {

                @Override
                public void onSuccess(SelfAuthorization t) throws Exception {
                    super.onSuccess(t);

                    Ln.d("Post to server successful");

                    preferencesHelper.setProviderConnected(Social.FACEBOOK, true);
                    preferencesHelper.setProviderToken(Social.FACEBOOK, t.getToken());
                    preferencesHelper.setProviderSecret(Social.FACEBOOK, t.getSecret());
                    preferencesHelper.setProviderExpires(Social.FACEBOOK, facebookHelper.getAccessExpires());

                    sonarURL.setAuthToken(t.getUserAuthToken());
                    // Must run before setAuthToken below; reading afterwards would always find the
                    // new token and never detect a first sign-up.
                    signUp = StringHelper.isNullOrEmpty(preferencesHelper.getAuthToken());

                    preferencesHelper.setAuthToken(t.getUserAuthToken());
                    preferencesHelper.setProviderValid(Social.FACEBOOK, t.isValid());
                    preferencesHelper.setProviderInvalidReason(Social.FACEBOOK, t.getInvalidReason());

                    // The profile fetch runs only after the credentials above are stored and the
                    // server auth token is set on sonarURL.
                    updateSelf();
                }

                @Override
                public void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                    Ln.e(e, "Exception received in Facebook auth activity");

                    stopLoadingDialog();
                    showErrorDialog();
                }
            }.execute();
        }

        public void onFacebookError(FacebookError error) {
            Ln.e(error, "Facebook error while authing");
            showErrorDialog();
        }

        public void onError(DialogError e) {
            Ln.d(e);
            showErrorDialog();
        }

        private void showErrorDialog() {
            // Guard keeps several error callbacks from showing the same dialog twice.
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }

        public void onCancel() {
            Ln.d("Cancel button of Facebook activity clicked.");
            // Cancelling the login closes the activity directly, with no error dialog or toast.
            finish();
        }
    };

    /**
     * Fetches the user's profile with the newly set auth token, merges it into preferences for
     * Facebook and stores the Sonar id. It then starts Twitter background work if needed and
     * finishes with a success or error toast.
     */
    private void updateSelf() {
        new AsyncGet<Self>(this, sonarURL.getSelfURL(), Self.class) {
            @Override
            public void onSuccess(Self t) {

                preferencesHelper.updatePreferences(t, Social.FACEBOOK);

                sonarURL.setSonarId(t.getSonarId());

                // start the Twitter background task if Twitter is authorized
                List<SelfAuthorization> authorizations = t.getAuthorizations();
                // initTwitter runs once per Twitter entry in the list, so two Twitter
                // authorizations would start it twice.
                for (SelfAuthorization auth : authorizations) {
                    Social provider = auth.getProvider();
                    if (provider.equals(Social.TWITTER)) {
                        backgroundTasks.initTwitter();
                    }
                }

                stopLoadingDialog();
                Ln.d("Authorization complete");
                Toast.makeText(FacebookActivity.this, successString, Toast.LENGTH_SHORT).show();

                finish();
            }

            @Override
            public void onException(Exception e) {
                Ln.d("ERROR updating SELF");
                Ln.d(e);

                stopLoadingDialog();
                Toast.makeText(FacebookActivity.this, errorString, Toast.LENGTH_SHORT).show();

                finish();
            }
        }.execute();
    }
}
