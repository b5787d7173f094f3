/*
 * Entry screen that picks one of three layouts from stored state. With no user auth token it shows
 * sign-up with Foursquare, Facebook and terms links. With a token and the first-time-signup flag
 * set it shows a screen for connecting more services. Otherwise it shows an empty layout while the
 * user's profile is fetched. onCreate records analytics and any campaign, referrer or Foursquare
 * callback from the launch intent. onRestEvent receives the profile result, updates preferences,
 * may offer reauthorization for an invalid provider, and then startHomepage opens the main screen
 * and finishes.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.urbanairship.push.PushManager;

import java.util.Locale;

import me.sonar.android.R;
import me.sonar.android.SonarConstants;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.async.AsyncPost;
import me.sonar.android.async.event.RestEvent;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Self;
import me.sonar.android.model.SelfAuthorization;
import me.sonar.android.model.Social;
import me.sonar.android.social.FacebookHelper;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.AppRater;
import me.sonar.android.utility.BackgroundTasks;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;

import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

public class HomeActivity extends TemplateActivity {

    @InjectResource(R.string.app_name) String faqTitleString;
    @InjectResource(R.string.terms_title) String termsTitleString;
    @InjectResource(R.string.home_signup_title) String connectString;
    @InjectResource(R.string.home_connected) String connectedString;
    @InjectResource(R.string.home_skip) String skipString;
    @InjectResource(R.string.home_done) String doneString;

    @Inject AnalyticsHelper analyticsHelper;
    @Inject FacebookHelper facebookHelper;
    @Inject SonarURL sonarURL;
    @Inject BackgroundTasks backgroundTasks;
    @Inject SonarImageLoader sonarImageLoader;

    private MenuItem nextItem;
    private View fsButton;
    private View twButton;
    private View fbButton;
    private View liButton;
    private View why;
    private View terms;
    private ImageView fsIcon;
    private ImageView twIcon;
    private ImageView fbIcon;
    private ImageView liIcon;
    private TextView fsText;
    private TextView twText;
    private TextView fbText;
    private TextView liText;
    /**
     * Count of connected providers, 0 to 4, recomputed by refreshConnectedServices and used to
     * choose the menu title.
     */
    private int servicesConnected;
    /**
     * Both Foursquare values come from the launch intent in onCreate and are used by startHomepage
     * only when both are present.
     */
    private String fsqCallback;
    private String fsqContentId;

    /**
     * Kept so onDestroy can cancel a profile fetch that is still running.
     */
    private AsyncGet task;
    private AlertDialog reauthDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analyticsHelper.applicationLoaded();

        getSupportActionBar().setTitle(connectString);

        // if null, user hasn't signed up or has logged out
        if (preferencesHelper.getAuthToken() == null) {
            // The flag stays set after signing in, so onStart shows the connect-services screen.
            // In this class it is cleared only by the menu's skip/done item or when all four
            // providers are connected.
            preferencesHelper.setFirstTimeSignup(true);
        }

        EasyTracker.getInstance().setContext(this);

        if (getIntent() != null && getIntent().getData() != null) {

            Uri data = getIntent().getData();

            // utm_source wins: the campaign is set from the URI path, and referrer is read only
            // when utm_source is absent. A link carrying both records only the campaign.
            if (data.getQueryParameter("utm_source") != null) {
                EasyTracker.getTracker().setCampaign(data.getPath());
            } else if (data.getQueryParameter("referrer") != null) {
                EasyTracker.getTracker().setReferrer(data.getQueryParameter("referrer"));
            }

            fsqCallback = getIntent().getData().getQueryParameter("fsqCallback");
            fsqContentId = getIntent().getData().getQueryParameter("contentId");

            // When the URI has data but no fsqCallback, neither branch sets partner properties.
            if (fsqCallback != null) analyticsHelper.setPartnerProperties("4Sq");

        } else {
            analyticsHelper.setPartnerProperties("N/A");
        }

        if (preferencesHelper.isFirstTime()) {
            String type = "N/A";
            // The birth event's type is the Foursquare readable name only when launched with a
            // Foursquare callback; otherwise it is "N/A".
            if (fsqCallback != null) type = Social.FOURSQUARE.getReadable();
            analyticsHelper.born(type);
            preferencesHelper.setFirstTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (preferencesHelper.getProviderConnected(Social.FACEBOOK)) {
            // On each resume with Facebook connected, access is extended. facebookServiceListener
            // then posts the token to the server again and refreshes the stored credentials.
            facebookHelper.extendAccess(facebookServiceListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        String authToken = preferencesHelper.getAuthToken();

        // Hidden by default; only the connect-services branch shows the action bar again.
        getSupportActionBar().hide();

        if (authToken != null) {
            if (preferencesHelper.getFirstTimeSignup()) {
                getSupportActionBar().show();
                setContentView(R.layout.activity_home_signup);

                fsButton = findViewById(R.id.splash_fs_button);
                fbButton = findViewById(R.id.splash_fb_button);
                liButton = findViewById(R.id.splash_li_button);
                twButton = findViewById(R.id.splash_tw_button);

                fbIcon = (ImageView) findViewById(R.id.splash_fb_icon);
                fsIcon = (ImageView) findViewById(R.id.splash_fs_icon);
                liIcon = (ImageView) findViewById(R.id.splash_li_icon);
                twIcon = (ImageView) findViewById(R.id.splash_tw_icon);

                fsText = (TextView) findViewById(R.id.splash_fs_text);
                fbText = (TextView) findViewById(R.id.splash_fb_text);
                liText = (TextView) findViewById(R.id.splash_li_text);
                twText =  (TextView) findViewById(R.id.splash_tw_text);

                why = findViewById(R.id.splash_why);

                fsButton.setOnClickListener(onClickListener);
                fbButton.setOnClickListener(onClickListener);
                twButton.setOnClickListener(onClickListener);
                liButton.setOnClickListener(onClickListener);

                why.setOnClickListener(onClickListener);

                // Also disables already connected buttons, and may leave for the homepage at once
                // when all four are connected.
                refreshConnectedServices();

                // nextItem is null until onCreateOptionsMenu runs, in which case
                // onPrepareOptionsMenu sets the title later. With 2 services connected the title
                // is "done"; with 1 it is "skip".
                if (nextItem != null) nextItem.setTitle(servicesConnected > 1 ? doneString : skipString);
            } else {
                setContentView(R.layout.activity_home_empty);
                // Returning users get an empty layout while their profile loads.
                initSelf();
            }
        } else {
            setContentView(R.layout.activity_home);

            fsButton = findViewById(R.id.splash_fs_button);
            fbButton = findViewById(R.id.splash_fb_button);
            terms = findViewById(R.id.splash_terms);

            fsButton.setOnClickListener(onClickListener);
            fbButton.setOnClickListener(onClickListener);
            terms.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            Ln.d("New version");
            // After an app update the rating prompt may be shown again.
            preferencesHelper.setRateNoShow(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each layout binds only some of these views, so several may still be null here.
        SonarActivityHelper.unbindDrawables(fsButton);
        SonarActivityHelper.unbindDrawables(fbButton);
        SonarActivityHelper.unbindDrawables(liButton);
        SonarActivityHelper.unbindDrawables(twButton);
        SonarActivityHelper.unbindDrawables(why);
        SonarActivityHelper.unbindDrawables(terms);

        if (task != null) task.cancel(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing, keeping this entry
            // screen alive.
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.menu_dummy, menu);

        // The dummy menu's first item is kept but disabled; the real action is the item added
        // below.
        menu.getItem(0).setEnabled(false);

        nextItem = menu.add(skipString);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        nextItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Skip/done ends the first-time flow, so later starts go through initSelf instead
                // of this screen.
                preferencesHelper.setFirstTimeSignup(false);
                initSettings();
                startHomepage();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        nextItem.setTitle(servicesConnected > 1 ? doneString : skipString);
        return super.onPrepareOptionsMenu(menu);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity against the fields bound in onStart, so only views
            // from the current layout can match.
            if (v == fsButton) {
                activityStarter.startAuthActivity(Social.FOURSQUARE);
            } else if (v == fbButton) {
                activityStarter.startAuthActivity(Social.FACEBOOK);
            } else if (v == twButton) {
                activityStarter.startAuthActivity(Social.TWITTER);
            } else if (v == liButton) {
                activityStarter.startAuthActivity(Social.LINKEDIN);
            } else if (v == terms) {
                activityStarter.startWebActivity(termsTitleString, sonarURL.webTermsURL());
            } else if (v == why) {
                activityStarter.startWebActivity(faqTitleString, sonarURL.webFaqURL());
            }
        }
    };

    /**
     * Connect social services UI
     */

    private final Facebook.ServiceListener facebookServiceListener = new Facebook.ServiceListener() {

        // Repeats FacebookActivity's token post and credential storage, but fetches no profile,
        // tracks no sign-up and shows nothing. Errors are only logged or passed to the base
        // handler.
        @Override
        public void onComplete(Bundle values) {

            String url = sonarURL.postProviderURL();
            String params = sonarURL.postProviderParams(Social.FACEBOOK.getJson(), facebookHelper.getAccessToken(), analyticsHelper.getAnalyticsId());

            new AsyncPost<SelfAuthorization>(HomeActivity.this, url, params, SelfAuthorization.class) {

                @Override
                public void onSuccess(SelfAuthorization t) throws Exception {
                    super.onSuccess(t);

                    Ln.d("Post to server successful");

                    preferencesHelper.setProviderConnected(Social.FACEBOOK, true);
                    preferencesHelper.setProviderToken(Social.FACEBOOK, t.getToken());
                    preferencesHelper.setProviderSecret(Social.FACEBOOK, t.getSecret());
                    preferencesHelper.setProviderExpires(Social.FACEBOOK, facebookHelper.getAccessExpires());

                    sonarURL.setAuthToken(t.getUserAuthToken());

                    preferencesHelper.setAuthToken(t.getUserAuthToken());
                    preferencesHelper.setProviderValid(Social.FACEBOOK, t.isValid());
                    preferencesHelper.setProviderInvalidReason(Social.FACEBOOK, t.getInvalidReason());
                }

                @Override
                public void onException(Exception e) throws RuntimeException {
                    super.onException(e);
                }
            }.execute();
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Ln.d(e);
        }

        @Override
        public void onError(Error e) {
            Ln.d(e);
        }
    };

    private void refreshConnectedServices() {
        // Reset first so that repeated calls do not add to an old count.
        servicesConnected = 0;

        if (preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
            servicesConnected++;
            fsButton.setEnabled(false);
            fsIcon.setEnabled(false);
            fsText.setEnabled(false);
            fsText.setText(connectedString);
        }

        if (preferencesHelper.getProviderConnected(Social.FACEBOOK)) {
            servicesConnected++;
            fbButton.setEnabled(false);
            fbIcon.setEnabled(false);
            fbText.setEnabled(false);
            fbText.setText(connectedString);
        }

        if (preferencesHelper.getProviderConnected(Social.LINKEDIN)) {
            servicesConnected++;
            liButton.setEnabled(false);
            liIcon.setEnabled(false);
            liText.setEnabled(false);
            liText.setText(connectedString);
        }

        if (preferencesHelper.getProviderConnected(Social.TWITTER)) {
            servicesConnected++;
            twButton.setEnabled(false);
            twIcon.setEnabled(false);
            twText.setEnabled(false);
            twText.setText(connectedString);
        }

        // Only reached when all four providers are connected. In that case the screen skips itself
        // exactly as the skip/done menu item does, after switching to the empty layout.
        if (servicesConnected > 3) {
            getSupportActionBar().hide();
            setContentView(R.layout.activity_home_empty);
            preferencesHelper.setFirstTimeSignup(false);
            initSettings();
            startHomepage();
        }
    }

    /**
     * Self getter
     */

    private void initSelf() {

        // The dialog is stopped in onRestEvent on errors, when no provider is invalid, or by the
        // reauth dialog's "no" button.
        showLoadingDialog(null);

        initSettings();

        // fetch self
        task = new AsyncGet<Self>(this, sonarURL.getSelfURL(), Self.class);
        task.execute();
    }

    private void onRestEvent(@Observes RestEvent event) {

        String identifier = event.getIdentifier();
        Ln.e("rest event received: " + identifier);

        Object result = event.getResult();

        // Any other result is cast to Self below.
        if (result instanceof Exception || result instanceof Void) {

            Ln.d("error updating self");
            stopLoadingDialog();

            // A failed event with the devices identifier only stops the dialog. Other failures
            // still send the user to the homepage.
            if (!SonarConstants.DEVICES_ID.equals(identifier)) {
                startHomepage();
            }

        } else {

            Self self = (Self) result;
            Ln.d("updating self");

            preferencesHelper.updatePreferences(self);

            sonarURL.setSonarId(self.getSonarId());

            // preload the user's photo
            sonarImageLoader.preLoad(self.getPhotoUrl());

            boolean hasInvalid = false;

            // Every provider is checked, including ones never connected. Only the first invalid
            // one gets a dialog, because of the break. The dialog is not cancelable, so the user
            // must choose a button. "Yes" opens that provider's auth screen without stopping the
            // loading dialog or finishing this activity.
            for (final Social social : Social.values()) {
                boolean isValid = preferencesHelper.isProviderValid(social);
                if (!isValid) {
                    hasInvalid = true;
                    reauthDialog = new AlertDialog.Builder(this)
                            .setMessage(preferencesHelper.getProviderInvalidReason(social))
                            .setCancelable(false)
                            .setNegativeButton(R.string.reauth_btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                    stopLoadingDialog();
                                    startHomepage();
                                    analyticsHelper.modalClicked(SonarConstants.Analytics.REAUTH, SonarConstants.Analytics.DENY);
                                }
                            })
                            .setPositiveButton(R.string.reauth_btn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    activityStarter.startAuthActivity(social);
                                    analyticsHelper.modalClicked(SonarConstants.Analytics.REAUTH, SonarConstants.Analytics.ACCEPT);
                                }
                            })
                            .create();
                    reauthDialog.show();
                    break;
                }
            }

            // With no invalid provider the homepage opens straight away; otherwise the reauth
            // dialog decides.
            if (!hasInvalid) {
                stopLoadingDialog();
                startHomepage();
            }
        }
    }

    /**
     * Settings
     */

    private void initSettings() {

        // set units
        Ln.d("Initializing settings in " + getClass().getSimpleName());
        // Locale.equals compares language and country, so en_US and en_GB use miles, while en_CA
        // or es_US do not.
        preferencesHelper.setUseMiles(Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.UK));

    }

    /**
     * Starts background tasks and the app-rater check, opens the homepage, enables push and
     * finishes this screen. The Foursquare variant is used only when both callback and content id
     * are present. For example, a callback without a contentId opens the plain homepage.
     */
    private void startHomepage() {
        backgroundTasks.initAlways();
        AppRater.onAppLaunched(preferencesHelper);

        if (fsqCallback != null && fsqContentId != null) {
            activityStarter.startHomepageActivity(fsqCallback, fsqContentId);
        } else {
            activityStarter.startHomepageActivityNew();
        }

        PushManager.enablePush();
        finish();
    }
}
