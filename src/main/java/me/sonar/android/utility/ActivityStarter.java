/*
 * Launches the app's screens. Each method builds an Intent, either explicit to an activity class
 * or an implicit view or mail intent, adds extras under ExtraKeysHelper keys and starts it through
 * the injected Context. ContextSingleton gives one instance per Context. No method adds
 * FLAG_ACTIVITY_NEW_TASK, so on Android the injected Context has to be an Activity for these
 * launches to work. Flags differ per screen: CLEAR_TOP reuses an existing instance of the target
 * in the task and finishes everything above it, and NO_ANIMATION suppresses the transition.
 */
package me.sonar.android.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;

import me.sonar.android.R;
import me.sonar.android.activity.AuthActivity;
import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.CheckinActivity;
import me.sonar.android.activity.ChickletActivity;
import me.sonar.android.activity.DebugActivity;
import me.sonar.android.activity.FacebookActivity;
import me.sonar.android.activity.HomeActivity;
import me.sonar.android.activity.HomepageActivity;
import me.sonar.android.activity.InboxActivity;
import me.sonar.android.activity.InviteActivity;
import me.sonar.android.activity.ProfileActivity;
import me.sonar.android.activity.SettingsActivity;
import me.sonar.android.activity.StatusActivity;
import me.sonar.android.activity.TweetActivity;
import me.sonar.android.activity.VenueActivity;
import me.sonar.android.activity.WebActivity;
import me.sonar.android.model.Social;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.Venue;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

@ContextSingleton
/**
 * Utility class to ease in starting activities throughout the app
 * 
 */
public class ActivityStarter {

    /**
     * The Context this ContextSingleton instance was created for; every launch goes through it.
     */
    @Inject Context context;

    @InjectResource(R.string.feedback_email) String feedbackEmail;
    @InjectResource(R.string.feedback_subject) String feedbackSubject;

    /**
     * Supplies the body text of the feedback email.
     */
    @Inject ApplicationMetadataHelper applicationMetadataHelper;

    /**
     * Returns to an existing HomeActivity instead of stacking a new one on top, and without a
     * transition animation.
     */
    public void startHomeActivity() {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Facebook goes to its own activity with no extras or flags. Any other network opens
     * AuthActivity, which receives the Social value under KEY_SOCIAL.
     */
    public void startAuthActivity(Social social) {
        if (social == Social.FACEBOOK) {
            startFacebookActivity();
        } else {
            final Intent intent = new Intent(context, AuthActivity.class);
            intent.putExtra(ExtraKeysHelper.KEY_SOCIAL, social);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    public void startChatActivity(SonarChatUser sonarChatUser) {
        Ln.d("Starting ChatActivity with " + sonarChatUser);
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_SONAR_CHAT_USER, sonarChatUser);
        context.startActivity(intent);
    }

    /**
     * initTab is passed as an int extra for InboxActivity to read; CLEAR_TOP drops any screens
     * above an existing inbox.
     */
    public void startInboxActivity(int initTab) {
        final Intent intent = new Intent(context, InboxActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_INIT_TAB, initTab);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void startCheckinActivity(Venue venue) {
        final Intent intent = new Intent(context, CheckinActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_VENUE, venue);
        context.startActivity(intent);
    }

    /**
     * Passes null, so the Social extra is left out and the receiver finds no KEY_SOCIAL.
     */
    public void startChickletActivity(String userHash) {
        startChickletActivity(null, userHash);
    }

    public void startChickletActivity(Social social, String userHash) {
        final Intent intent = new Intent(context, ChickletActivity.class);
        if (social != null) intent.putExtra(ExtraKeysHelper.KEY_SOCIAL, social);
        intent.putExtra(ExtraKeysHelper.KEY_USER_HASH, userHash);
        context.startActivity(intent);
    }

    /**
     * With CLEAR_TOP plus SINGLE_TOP, an existing HomepageActivity stays alive and gets the intent
     * through onNewIntent.
     */
    public void startHomepageActivity() {
        final Intent intent = new Intent(context, HomepageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
    
    /**
     * Without SINGLE_TOP, CLEAR_TOP finishes a standard-mode HomepageActivity and creates a new
     * one, so it runs onCreate again.
     */
    public void startHomepageActivityNew() {
        final Intent intent = new Intent(context, HomepageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Carries the Foursquare callback and content as extras. Because SINGLE_TOP is not set, the
     * recreated activity reads them in onCreate.
     */
    public void startHomepageActivity(String callback, String content) {
        final Intent intent = new Intent(context, HomepageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKeysHelper.KEY_FSQ_CALLBACK, callback);
        intent.putExtra(ExtraKeysHelper.KEY_FSQ_CONTENT, content);
        context.startActivity(intent);
    }

    /**
     * venueUsersHash and the profile id travel together; ProfileActivity reads both keys.
     */
    public void startProfileActivity(int id, String venueUsersHash) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_VENUE_USERS, venueUsersHash);
        intent.putExtra(ExtraKeysHelper.KEY_PROFILE_ID, id);
        context.startActivity(intent);
    }

    public void startVenueActivity(Venue venue) {
        final Intent intent = new Intent(context, VenueActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_VENUE, venue);
        context.startActivity(intent);
    }

    public void startSettingsActivity() {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Text, source and title are passed unchanged as string extras for TweetActivity.
     */
    public void startTweetActivity(String text, String source, String title) {
        final Intent intent = new Intent(context, TweetActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_CONTENT, text);
        intent.putExtra(ExtraKeysHelper.KEY_SOURCE, source);
        intent.putExtra(ExtraKeysHelper.KEY_TITLE, title);
        context.startActivity(intent);
    }

    public void startWebActivity(String title, String url) {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_URL, url);
        intent.putExtra(ExtraKeysHelper.KEY_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * A null url is ignored and nothing starts. If no installed app can view the URI,
     * startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public void startViewActivity(String url) {
        if (url != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }
    
    public void startFeedbackActivity(String sonarId) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient,
        // subject and body come from the extras below.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL expects a String array, even for a single address.
        final String[] receivers = {feedbackEmail};
        intent.putExtra(Intent.EXTRA_EMAIL, receivers);
        intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
        final String text = applicationMetadataHelper.getFeedbackString();
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
    
    public void startStatusActivity(String status) {
        final Intent intent = new Intent(context, StatusActivity.class);
        intent.putExtra(ExtraKeysHelper.KEY_STATUS, status);
        context.startActivity(intent);
    }
    
    public void startDebugActivity() {
        final Intent intent = new Intent(context, DebugActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Unlike startViewActivity, this method does no null check on url before parsing.
     */
    public void startBrowserIntent(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public void startInviteActivity() {
        final Intent intent = new Intent(context, InviteActivity.class);
        context.startActivity(intent);   
    }

    /**
     * Reached only through startAuthActivity for Facebook.
     */
    private void startFacebookActivity() {
        final Intent intent = new Intent(context, FacebookActivity.class);
        context.startActivity(intent);
    }

}
