/*
 * Runs a social provider's sign-in web page inside a WebView and turns its result into a stored
 * login. onCreate builds the WebView with the app's user agent appended and loads the provider's
 * auth URL. The WebViewClient checks each URL it sees for a sonar_auth marker and sends complete,
 * error or cancel to completeAuth, showError or finish. completeAuth reads the auth token from the
 * site's cookie, saves it, then fetches the user's profile with AsyncGet and closes the screen
 * when that fetch succeeds.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Self;
import me.sonar.android.model.SelfAuthorization;
import me.sonar.android.model.Social;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.ApplicationMetadataHelper;
import me.sonar.android.utility.BackgroundTasks;
import me.sonar.android.utility.DevicesHelper;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.StringHelper;

import org.springframework.web.client.RestOperations;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.activity_web)
public class AuthActivity extends TemplateActivity {

    /**
     * The markers are found with contains anywhere in the URL, so any URL holding
     * "sonar_auth=complete", for example as a query parameter, matches.
     */
    private static final String AUTH_PARAM_NAME = "sonar_auth=";
    private static final String AUTH_COMPLETE = AUTH_PARAM_NAME + "complete";
    private static final String AUTH_CANCEL = AUTH_PARAM_NAME + "cancel";
    private static final String AUTH_ERROR = AUTH_PARAM_NAME + "error";
    private static final String AUTHTOKEN_COOKIE = "auth_token";

    /**
     * 2 × 60 × 1000 = 120000 milliseconds, two minutes.
     */
    private static final long SIGNUP_DELTA_TIME_IN_MILLIS = 2 * 60 * 1000;

    /**
     * Becomes true only in the profile fetch's onSuccess, so an error or a failed fetch leaves
     * completeAuth able to run again on the next complete marker.
     */
    private boolean authComplete = false;
    private WebView webView;
    private AlertDialog errorDialog;
    /**
     * True when no auth token was stored before this login; set in completeAuth.
     */
    private boolean signUp = false;

    @InjectView(R.id.web_layout)
    LinearLayout mainLayout;

    @InjectExtra(ExtraKeysHelper.KEY_SOCIAL)
    Social social;

    @InjectResource(R.string.auth_success)
    String successString;

    @InjectResource(R.string.auth_title)
    String titleString;

    @Inject
    RestOperations restTemplate;
    @Inject
    SonarURL sonarURL;
    @Inject
    BackgroundTasks backgroundTasks;
    @Inject
    AnalyticsHelper analyticsHelper;
    @Inject
    ApplicationMetadataHelper applicationMetadataHelper;
    @Inject
    DevicesHelper devicesHelper;

    private WebViewClient authWebViewClient = new WebViewClient() {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Ln.d("Ssl Error received: " + error);
            // Any certificate error cancels the load instead of proceeding; this path opens no
            // error dialog.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Ln.d("Error received: " + errorCode + " - " + description + " at " + failingUrl);
            showError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Ln.d("Override URL: " + url);
            if (url.contains(AUTH_COMPLETE)) {
                completeAuth();
            } else if (url.contains(AUTH_ERROR)) {
                showError();
            } else if (url.contains(AUTH_CANCEL)) {
                finish();
            } else {
                // The app's agent is added once, not again on each later navigation.
                String userAgent = view.getSettings().getUserAgentString();
                String appAgent = " " + applicationMetadataHelper.getUserAgent();
                if (!userAgent.endsWith(appAgent)) {
                    view.getSettings().setUserAgentString(userAgent + appAgent);
                }
                view.loadUrl(url, getExtraHeaders(view));
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            stopLoadingDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Ln.d("OnPageStarted: " + url);
            showLoadingDialog(null);
            if (url.contains(AUTH_COMPLETE)) {
                completeAuth();
            } else if (url.contains(AUTH_ERROR)) {
                showError();
            } else if (url.contains(AUTH_CANCEL)) {
                finish();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titleString is a format pattern that receives the provider's readable name.
        getSupportActionBar().setTitle(String.format(titleString, social.getReadable()));

        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Keeps the WebView from offering to save passwords typed into the provider's form.
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(authWebViewClient);
        // The suffix added here is what the endsWith test in shouldOverrideUrlLoading finds.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + applicationMetadataHelper.getUserAgent());

        mainLayout.addView(webView);
        webView.loadUrl(sonarURL.webAuthURL(social.getAuthURL(), analyticsHelper.getAnalyticsId()), getExtraHeaders(webView));

        // Built once and reused: showError only shows this dialog, and its OK button just cancels
        // it, leaving the WebView where it was.
        errorDialog = new AlertDialog.Builder(AuthActivity.this)
                .setMessage(R.string.error_message)
                .setCancelable(true)
                .setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    private void completeAuth() {
        if (!authComplete) {
            Ln.d("Retrieving Auth token from homepage cookie");
            showLoadingDialog(null);
            CookieManager cookieManager = CookieManager.getInstance();
            // The cookie string for the site root is split into name/value pairs and the
            // auth_token value is taken.
            String cookie = cookieManager.getCookie(sonarURL.rootURL());
            String authToken = SonarURL.parseCookie(cookie).get(AUTHTOKEN_COOKIE);

            sonarURL.setAuthToken(authToken);
            // signUp must be computed before setAuthToken overwrites the stored token; in the
            // other order it would always be false.
            signUp = StringHelper.isNullOrEmpty(preferencesHelper.getAuthToken());
            preferencesHelper.setAuthToken(authToken);

            preferencesHelper.setProviderConnected(social, true);

            AsyncGet<Self> selfAsyncGet = new AsyncGet<Self>(this, sonarURL.getSelfURL(), Self.class) {
                @Override
                public void onSuccess(Self self) {
                    preferencesHelper.updatePreferences(self, social);
                    sonarURL.setSonarId(self.getSonarId());
                    devicesHelper.registerGCMDevice();
                    List<SelfAuthorization> selfAuthorizations = self.getAuthorizations();
                    // initTwitter runs once for each Twitter authorization in the profile; other
                    // providers start nothing here.
                    for (SelfAuthorization selfAuthorization : selfAuthorizations) {
                        Social provider = selfAuthorization.getProvider();
                        if (provider.equals(Social.TWITTER)) {
                            backgroundTasks.initTwitter();
                        }
                    }
                    stopLoadingDialog();
                    Ln.d("Authorization complete");
                    Toast.makeText(AuthActivity.this, successString, Toast.LENGTH_SHORT).show();
                    authComplete = true;
                    finish();
                }

                @Override
                public void onException(Exception e) {
                    Ln.d("ERROR updating SELF");
                    Ln.d(e);
                    // authComplete stays false here, so a later complete marker repeats the token
                    // read and fetch.
                    showError();
                }
            };

            selfAsyncGet.execute();
        }
    }

    private void showError() {
        errorDialog.show();
    }

    /**
     * Returns the application's extra HTTP headers with the app user agent set.
     */
    private Map<String, String> getExtraHeaders(WebView webView) {
        Map<String, String> extraHeaders = applicationMetadataHelper.getExtraHttpHeaders();
        // The header carries only the app agent, while the WebView's own user agent string is the
        // default with the app agent appended.
        extraHeaders.put("User-Agent", applicationMetadataHelper.getUserAgent());
        return extraHeaders;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mainLayout.removeAllViews();
        SonarActivityHelper.unbindDrawables(mainLayout);

        webView.destroy();
        SonarActivityHelper.unbindDrawables(webView);

        webView = null;

        // A dialog still showing is dismissed so it does not outlive the activity's window.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

}
