/*
 * Builds the settings screen, where one shared click listener sends each row to its action: a
 * social login, sharing, feedback, about, rating, the presence toggle, debug, logout or account
 * deletion. refreshView redraws the row states from stored preferences on every onStart and after
 * each presence toggle. Logout and delete each go through a confirmation dialog built once in
 * onCreate, and both end in clearSettings. clearSettings clears local data, connections and
 * background work, opens the home screen and closes this one. Delete first removes the account on
 * the server from a background task, and clears locally only after that call returns.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.urbanairship.push.PushManager;

import me.sonar.android.R;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.model.Social;
import me.sonar.android.social.FacebookHelper;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.AppRater;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.DevicesHelper;
import me.sonar.android.utility.FriendsCache;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.SonarActivityHelper;

import org.springframework.web.client.RestOperations;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends TemplateActivity {
    @Inject
    AnalyticsHelper analyticsHelper;

    @Inject
    XmppHelper xmppHelper;

    @Inject
    SonarURL sonarURL;

    @Inject
    FacebookHelper facebookHelper;

    @Inject
    TwitterHelper twitterHelper;

    @Inject
    FriendsCache friendsCache;

    @Inject
    DevicesHelper deviceHelper;

    @Inject
    LocationHelper locationHelper;

    /**
     * Text handed to the tweet screen by the share row; shareTheLove fills the other two arguments
     * of that same call.
     */
    @InjectResource(R.string.settings_share_tweet)
    String tweetString;

    @InjectView(R.id.settings_foursquare)
    RelativeLayout foursquare;

    @InjectView(R.id.settings_facebook)
    RelativeLayout facebook;

    @InjectView(R.id.settings_linkedin)
    RelativeLayout linkedin;

    @InjectView(R.id.settings_twitter)
    RelativeLayout twitter;

    @InjectView(R.id.settings_share)
    RelativeLayout share;

    @InjectView(R.id.settings_feedback)
    RelativeLayout feedback;

    @InjectView(R.id.settings_about)
    RelativeLayout about;

    @InjectView(R.id.settings_delete)
    RelativeLayout delete;

    @InjectView(R.id.settings_logout)
    RelativeLayout logout;

    @InjectView(R.id.settings_debug)
    TextView debug;

    @InjectView(R.id.settings_rate)
    RelativeLayout rate;

    @InjectView(R.id.settings_presence)
    RelativeLayout presence;

    @InjectView(R.id.settings_presence_checkbox)
    CheckBox presenceCheckbox;

    @InjectView(R.id.settings_presence_text)
    TextView presenceText;

    @InjectResource(R.string.about_title)
    String aboutTitleString;

    @InjectResource(R.string.settings_presence)
    String presenceOn;

    @InjectResource(R.string.settings_presence_paused)
    String presencePaused;

    @InjectResource(R.string.settings_share)
    String shareTheLove;

    @InjectView(R.id.settings_foursquare_text)
    TextView foursquareText;

    @InjectView(R.id.settings_facebook_text)
    TextView facebookText;

    @InjectView(R.id.settings_linkedin_text)
    TextView linkedinText;

    @InjectView(R.id.settings_twitter_text)
    TextView twitterText;

    /**
     * Labels written into a provider row once that provider is stored as connected.
     */
    private final static String TWITTER = "Twitter";
    private final static String FOURSQUARE = "Foursquare";
    private final static String LINKEDIN = "LinkedIn";
    private final static String FACEBOOK = "Facebook";

    /**
     * Both dialogs are built once in onCreate and reused on every click; onDestroy dismisses
     * whichever one is still showing.
     */
    private AlertDialog deleteDialog;
    private AlertDialog logoutDialog;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        foursquare.setOnClickListener(settingsOnClickListener);
        facebook.setOnClickListener(settingsOnClickListener);
        linkedin.setOnClickListener(settingsOnClickListener);
        twitter.setOnClickListener(settingsOnClickListener);
        share.setOnClickListener(settingsOnClickListener);
        feedback.setOnClickListener(settingsOnClickListener);
        about.setOnClickListener(settingsOnClickListener);
        delete.setOnClickListener(settingsOnClickListener);
        logout.setOnClickListener(settingsOnClickListener);
        rate.setOnClickListener(settingsOnClickListener);
        presence.setOnClickListener(settingsOnClickListener);
        debug.setOnClickListener(settingsOnClickListener);

        // click only allowed from parent
        presenceCheckbox.setClickable(false);

        // The local teardown in clearSettings runs only if the server DELETE returns without
        // throwing. If it throws, the account stays on the server and the screen stays open.
        deleteDialog = new AlertDialog.Builder(this)
            .setMessage(R.string.settings_delete_confirm)
            .setCancelable(true)
            .setPositiveButton(R.string.settings_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // call() runs off the UI thread and uses members injected into the
                            // task itself; onSuccess runs back on the UI thread, where
                            // clearSettings can touch views and finish the activity.
                            new RoboAsyncTask<Object>(SettingsActivity.this) {
                                @Inject
                                RestOperations restTemplate;

                                @Inject
                                SonarURL sonarURL;

                                @Override
                                public Object call() throws Exception {
                                    String url = sonarURL.getSelfURL();
                                    Ln.d(url);
                                    restTemplate.delete(url);
                                    return null;
                                }

                                @Override
                                public void onSuccess(Object obj) {
                                    Ln.d("user deleted!");
                                    analyticsHelper.accountDeleted();
                                    clearSettings();
                                }
                            }.execute();
                        }
                    })
            .setNegativeButton(R.string.settings_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();

        // Logout makes no account DELETE call and goes straight to clearSettings.
        logoutDialog = new AlertDialog.Builder(this)
            .setMessage(R.string.settings_logout_confirm)
            .setCancelable(true)
            .setPositiveButton(R.string.settings_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Ln.d("user logged out!");
                            clearSettings();
                            // finish() inside clearSettings does not end this method, so the
                            // logout event is still recorded after the teardown.
                            analyticsHelper.logout();
                        }
                    })
            .setNegativeButton(R.string.settings_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();

        analyticsHelper.pageLoaded("settings");
    }

    @Override
    public void onStart () {
        super.onStart();

        // Redrawn on every start, so rows show changes made in screens opened from here, such as a
        // provider connected through startAuthActivity.
        refreshView();
    }

    /**
     * Only providers stored as connected are changed: the row is selected and labelled with the
     * provider name. A row for an unconnected provider keeps the state and text it already has.
     */
    private void refreshAuthViews() {
        if (preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
            foursquare.setSelected(true);
            foursquareText.setText(FOURSQUARE);
        }
        if (preferencesHelper.getProviderConnected(Social.FACEBOOK)) {
            facebook.setSelected(true);
            facebookText.setText(FACEBOOK);
        }
        if (preferencesHelper.getProviderConnected(Social.LINKEDIN)) {
            linkedin.setSelected(true);
            linkedinText.setText(LINKEDIN);
        }
        if (preferencesHelper.getProviderConnected(Social.TWITTER)) {
            twitter.setSelected(true);
            twitterText.setText(TWITTER);
        }

        // The share row is shown only when twitterHelper reports Twitter available.
        share.setVisibility(twitterHelper.isAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * The row's selected state, its label and the checkbox are all set from the same stored value,
     * so they agree after each call.
     */
    private void refreshPresenceView() {
        boolean presenceEnabled = preferencesHelper.getPresence();

        presence.setSelected(presenceEnabled);
        presenceText.setText(presenceEnabled ? presenceOn : presencePaused);
        presenceCheckbox.setChecked(presenceEnabled);
    }

    private void refreshView () {
        refreshAuthViews();
        refreshPresenceView();

        // The debug row is only made visible here; nothing in this class hides it again.
        if (preferencesHelper.getFeatureDebugVisiblity())
            debug.setVisibility(View.VISIBLE);
    }

    private void clearSettings () {
        // The auth token and device id are read here, before preferencesHelper.wipe() runs further
        // down.
        deviceHelper.unregisterOnServer(preferencesHelper.getAuthToken(), preferencesHelper.getDeviceId());

        // On older Android versions a CookieSyncManager has to exist before CookieManager is used,
        // so it is created ahead of the cookie removal.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
        sonarURL.clear();
        preferencesHelper.wipe();
        // Called after wipe(), so the first-time state is set on the already cleared preferences.
        preferencesHelper.setFirstTime();
        friendsCache.clearAll();
        ChatHelper.deleteAllChats(this);

        facebookHelper.logout();
        twitterHelper.reset();

        // Background location listening, the sleeping pong, push and the XMPP connection are all
        // stopped, so none of them keeps running after the user is cleared.
        locationHelper.stopBackgroundListening();
        locationHelper.stopSleepingPong();
        PushManager.disablePush();
        xmppHelper.disconnect();

        // Home is started before finish(), so Back does not return to this screen of the cleared
        // account.
        activityStarter.startHomeActivity();
        finish();
    }

    /**
     * One listener serves every row and switches on the clicked view's id; an id without a case
     * does nothing.
     */
    private final View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_foursquare:
                    activityStarter.startAuthActivity(Social.FOURSQUARE);
                    break;
                case R.id.settings_facebook:
                    activityStarter.startAuthActivity(Social.FACEBOOK);
                    break;
                case R.id.settings_twitter:
                    activityStarter.startAuthActivity(Social.TWITTER);
                    break;
                case R.id.settings_linkedin:
                    activityStarter.startAuthActivity(Social.LINKEDIN);
                    break;
                case R.id.settings_share:
                    activityStarter.startTweetActivity(tweetString, shareTheLove, shareTheLove);
                    break;
                case R.id.settings_rate:
                    // The rating screen is opened first, then AppRater.resetRateSettings resets
                    // the stored rating state.
                    AppRater.rateNow(SettingsActivity.this);
                    AppRater.resetRateSettings(preferencesHelper);
                    break;
                case R.id.settings_feedback:
                    analyticsHelper.buttonClicked("feedback");
                    activityStarter.startFeedbackActivity(preferencesHelper.getSonarId());
                    break;
                case R.id.settings_about:
                    analyticsHelper.buttonClicked("about_us");
                    activityStarter.startWebActivity(aboutTitleString, sonarURL.webAboutURL());
                    break;
                // The checkbox flips first, and its new state picks the analytics event. The
                // stored preference then flips, and refreshView sets everything from it. Example:
                // stored false, checkbox false; after the click the checkbox is true,
                // "location_sharing_on" is sent, the stored value is true, and the view shows
                // presenceOn.
                case R.id.settings_presence:
                    analyticsHelper.presenceToggled();
                    presenceCheckbox.toggle();
                    if (presenceCheckbox.isChecked())
                        analyticsHelper.buttonClicked("location_sharing_on");
                    else
                        analyticsHelper.buttonClicked("location_sharing_off");
                    preferencesHelper.togglePresence();
                    refreshView();
                    break;
                case R.id.settings_logout:
                    logoutDialog.show();
                    break;
                case R.id.settings_delete:
                    deleteDialog.show();
                    break;
                case R.id.settings_debug:
                    activityStarter.startDebugActivity();
                    break;
            }
        }
    };

    /**
     * unbindDrawables releases the drawables held by the listed rows before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SonarActivityHelper.unbindDrawables(foursquare);
        SonarActivityHelper.unbindDrawables(facebook);
        SonarActivityHelper.unbindDrawables(linkedin);
        SonarActivityHelper.unbindDrawables(twitter);
        SonarActivityHelper.unbindDrawables(share);
        SonarActivityHelper.unbindDrawables(feedback);
        SonarActivityHelper.unbindDrawables(about);
        SonarActivityHelper.unbindDrawables(delete);
        SonarActivityHelper.unbindDrawables(logout);
        SonarActivityHelper.unbindDrawables(debug);

        // Dismissing a dialog that is still showing keeps it from outliving the activity's window.
        if (logoutDialog != null && logoutDialog.isShowing())
            logoutDialog.dismiss();

        if (deleteDialog != null && deleteDialog.isShowing())
            deleteDialog.dismiss();
    }
}
