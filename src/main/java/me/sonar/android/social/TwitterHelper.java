/*
 * Builds an authenticated Twitter client from the stored token and secret on a background thread,
 * starting from the constructor. It checks the credentials by asking for the user's screen name.
 * The client and the available flag are volatile because they are written on that thread and read
 * on others. reset and the end of the check share the object lock, so a reset during the check
 * keeps the client marked unavailable. The timeline and user lookup calls use the current client
 * and return null when Twitter reports an error.
 */
package me.sonar.android.social;

import android.app.Application;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import me.sonar.android.R;
import me.sonar.android.model.Social;
import me.sonar.android.utility.PreferencesHelper;

import roboguice.util.Ln;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

@Singleton
public class TwitterHelper {
    private String twitterConsumerKey;
    private String twitterConsumerSecret;

    private PreferencesHelper preferencesHelper;
    // Set on the init thread and read on others.
    private volatile Twitter twitter;

    /**
     * True only after the stored credentials resolved a screen name and no reset happened in
     * between.
     */
    private volatile boolean available;

    @Inject
    public TwitterHelper(Application application, PreferencesHelper preferencesHelper) {
        Ln.d("Initiating " + getClass().getSimpleName());
        final Context ctx = application.getApplicationContext();
        this.preferencesHelper = preferencesHelper;

        twitterConsumerKey = ctx.getString(R.string.twitter_consumer_key);
        twitterConsumerSecret = ctx.getString(R.string.twitter_consumer_secret);

        available = false;
        twitter = null;

        // Starts the first lookup as soon as the singleton is built, without blocking injection.
        init();
    }

    /**
     * Each call starts a new thread. After reset it can rebuild the client from the saved
     * credentials.
     */
    public void init() {
        new offMainThread().start();
    }

    public void getTwitterInfo() {
        Ln.d("Initialize Twitter service");
        String token = preferencesHelper.getProviderToken(Social.TWITTER);
        String secret = preferencesHelper.getProviderSecret(Social.TWITTER);

        // Missing credentials, or a client that already exists, skip the rebuild and leave
        // available as it was.
        if (token != null && secret != null && twitter == null) {
            AccessToken accessToken = new AccessToken(token, secret);
            // The field is set before the network check, and the local copy lets the code detect
            // afterwards whether reset replaced it.
            Twitter client = twitter = new TwitterFactory().getInstance();
            client.setOAuthConsumer(twitterConsumerKey, twitterConsumerSecret);
            client.setOAuthAccessToken(accessToken);
            boolean found;
            try {
                // A network round trip. A null name or a TwitterException both count as not found.
                found = client.getScreenName() != null;
            } catch (TwitterException e) {
                Ln.d(e);
                found = false;
            }
            // A reset during the check dropped this client, which then stays unavailable.
            synchronized (this) {
                available = found && twitter == client;
            }
        }

        Ln.d("Twitter available: " + available);
    }

    /**
     * Shares the lock with the availability update in getTwitterInfo, so the compare-and-set there
     * cannot interleave with this reset.
     */
    public synchronized void reset() {
        available = false;
        twitter = null;
    }

    /**
     * Uses the current client, which is null before the first lookup finishes or after reset; see
     * isAvailable. Returns null on a TwitterException.
     */
    public List<Status> getUserTimeline(String screenName) {
        ResponseList<Status> statuses;
        try {
            statuses = twitter.getUserTimeline(screenName);
        } catch (TwitterException e) {
            Ln.d(e);
            statuses = null;
        }
        return statuses;
    }

    /**
     * Looks users up by numeric id; returns null on a TwitterException.
     */
    public List<User> lookupUsers(long[] ids) {
        ResponseList<User> users;
        try {
            users = twitter.lookupUsers(ids);
        } catch (TwitterException e) {
            Ln.d(e);
            users = null;
        }
        return users;
    }

    /**
     * Same as the id lookup, but by screen name.
     */
    public List<User> lookupUsers(String[] handles) {
        ResponseList<User> users;
        try {
            users = twitter.lookupUsers(handles);
        } catch (TwitterException e) {
            Ln.d(e);
            users = null;
        }
        return users;
    }

    public Twitter getTwitter() {
        return twitter;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Runs getTwitterInfo so the network check stays off the thread that called init.
     */
    class offMainThread extends Thread {
        private offMainThread() {}

        @Override
        public void run() {
            getTwitterInfo();
        }
    }

}
