/*
 * Builds the Twitter detail view for the current user inside the base view: one section per
 * relation in the user's Twitter profile, then a section with the user's recent tweets. Relation
 * entries that already carry a handle are drawn at once. Entries with only a Twitter id each start
 * an AsyncGet for user info and add a cell when it returns. The timeline is also fetched
 * asynchronously and drawn by updateTimeline. Every request goes into the tasks list after
 * cancelTasks has run, and each tappable cell carries its tweet text or tweet address as its tag
 * for tweetOnClickListener or urlViewOnClickListener.
 */
package me.sonar.android.adapter.viewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Social;
import me.sonar.android.model.TwitterStatus;
import me.sonar.android.model.TwitterUser;
import me.sonar.android.model.UserProfileTwitter;
import me.sonar.android.model.UserProfileTwitterMessage;
import me.sonar.android.model.UserProfileTwitterRelation;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.ocpsoft.pretty.time.PrettyTime;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

public class TwitterChicklet extends Chicklet
{
    private static final String USER_NAME = "USER_NAME";
    private static final String TWITTER_HANDLE = "TWITTER_HANDLE";
    private static final String TWITTER_TWEET_EXTENSION = "/status/";
    private static final String TWITTER_ROOT_URL = "http://twitter.com/";

    @InjectResource(R.string.chicklet_twitter_tweets) String tweetsString;

    @Inject Context context;

    @Inject PreferencesHelper preferencesHelper;
    @Inject PrettyTime mPrettyTime;
    @Inject TwitterHelper mTwitterHelper;
    @Inject SonarURL sonarURL;
    
    @Override
    public void createView(ViewGroup container)
    {
        super.createView(container, Social.TWITTER);
        // Runs after the base view exists and before any new request is added to tasks.
        cancelTasks();
        ViewGroup twitterLayout = (ViewGroup)mInflater.inflate(R.layout.linear_layout_scroll, container, false);
        ((ViewGroup)mView).addView(twitterLayout);

        final LinearLayout mainLayout = (LinearLayout)twitterLayout.findViewById(R.id.linear_layout);

        final String handle = mUser.getTwitterHandle();
        // Assumes the user's map holds a Twitter profile; each relation gets its own header
        // followed by its own cell container.
        List<UserProfileTwitterRelation> relations = ((UserProfileTwitter)mUser.getDict().get(Social.TWITTER)).getRelations();
        for (UserProfileTwitterRelation relation: relations)
        {
            TextView header = (TextView)mInflater.inflate(R.layout.global_header, mainLayout, false);
            mainLayout.addView(header);
            header.setText(relation.getType());

            final ViewGroup layout = (LinearLayout)mInflater.inflate(R.layout.linear_layout, mainLayout, false);
            mainLayout.addView(layout);
                    
            List<UserProfileTwitterMessage> messages = relation.getList();
            int msgCount = messages.size();
            // The first message decides how the whole relation is drawn: a handle means all data
            // is already local, while an id alone means each entry needs a lookup. With neither,
            // or with an empty list, only the header and an empty container remain.
            if (msgCount > 0)
            {
                if (messages.get(0).getTwitterHandle() != null)
                {
                    updateHandles(layout, messages);
                }
                else if (messages.get(0).getTwitterId() != null)
                {
                    for (UserProfileTwitterMessage message: messages)
                    {
                        // Kept final so the callback below can fill in this tweet template once
                        // the user info arrives.
                        final String originalTweetCopy = message.getMessage();
                        String url = sonarURL.getTwitterInfoURL(String.valueOf(message.getTwitterId()));
                        AsyncGet<TwitterUser> getInfo = new AsyncGet<TwitterUser>(context, url, TwitterUser.class)
                        {
                            @Override
                            public void onSuccess(TwitterUser user)
                            {
                                // A null result adds no cell; cells are appended as responses
                                // arrive, so their order can differ from the message order.
                                if (user != null)
                                {
                                    updateIds(layout, user, originalTweetCopy);
                                }
                            }
                        };
                        tasks.add(getInfo);
                        getInfo.execute();
                    }
                }
            }
        }

        View header = mInflater.inflate(R.layout.global_header, mainLayout, false);
        mainLayout.addView(header);
        ((TextView)header).setText(String.format(tweetsString, handle));

        final LinearLayout timelineLayout = (LinearLayout)mInflater.inflate(R.layout.linear_layout, mainLayout, false);
        mainLayout.addView(timelineLayout);

        String url = sonarURL.getTwitterTimelineURL(mUser.getTwitterHandle());
        // The timeline request runs independently of the relation lookups and fills only
        // timelineLayout.
        AsyncGet<TwitterStatus[]> getTimeline = new AsyncGet<TwitterStatus[]>(context, url, TwitterStatus[].class)
        {
            @Override
            protected void onSuccess(TwitterStatus[] result) throws Exception
            {
                updateTimeline(timelineLayout, result);
            }
        };
        tasks.add(getTimeline);
        getTimeline.execute();
    }

    @Override
    public void killView()
    {
        super.killView();
    }

    /**
     * Adds one cell for a looked-up Twitter user. In the tweet template, TWITTER_HANDLE is
     * replaced by the profile owner's handle and then USER_NAME by the looked-up screen name; for
     * example, "TWITTER_HANDLE hi USER_NAME" with handle h1 and screen name s2 gives "h1 hi s2".
     */
    private void updateIds(ViewGroup container, TwitterUser twitterUser, String originalTweetCopy)
    {
        View cell = mInflater.inflate(R.layout.cell_info_two, container, false);
        container.addView(cell);

        TextView line1 = (TextView)cell.findViewById(R.id.chicklet_cell_line1);
        TextView line2 = (TextView)cell.findViewById(R.id.chicklet_cell_line2);
        ImageView background = (ImageView)cell.findViewById(R.id.chicklet_cell_bg);
        line1.setText(twitterUser.getName());
        line2.setText("@" + twitterUser.getScreenName());
        background.setBackgroundResource(R.drawable.chicklet_cell_tw_select);
        String tweetCopy = originalTweetCopy.replace(TWITTER_HANDLE, mUser.getTwitterHandle()).replace(USER_NAME, twitterUser.getScreenName());
        background.setTag(tweetCopy);
        background.setOnClickListener(tweetOnClickListener);

        ImageView userIcon = (ImageView)cell.findViewById(R.id.chicklet_cell_icon);
        sonarImageLoader.displayImage(twitterUser.getProfileImageUrlHttps(), userIcon, R.drawable.list_user_placeholder);

        // The background and icon are recorded in the shared lists, as updateHandles also does for
        // its cells.
        userBackgrounds.add(background);
        userIcons.add(userIcon);
    }

    /**
     * Draws every message from its own header, handle and photo URL with no network call; the
     * message text becomes the tag sent on tap.
     */
    private void updateHandles(ViewGroup container, List<UserProfileTwitterMessage> messages)
    {
        for (UserProfileTwitterMessage message: messages)
        {
            View cell = mInflater.inflate(R.layout.cell_info_two, container, false);
            container.addView(cell);

            TextView line1 = (TextView)cell.findViewById(R.id.chicklet_cell_line1);
            TextView line2 = (TextView)cell.findViewById(R.id.chicklet_cell_line2);
            ImageView background = (ImageView)cell.findViewById(R.id.chicklet_cell_bg);
            line1.setText(message.getHeader());
            line2.setText("@" + message.getTwitterHandle());
            background.setBackgroundResource(R.drawable.chicklet_cell_tw_select);
            background.setClickable(true);
            String tweet = message.getMessage();
            Ln.d(tweet);
            background.setTag(tweet);
            background.setOnClickListener(tweetOnClickListener);
                
            ImageView userIcon = (ImageView)cell.findViewById(R.id.chicklet_cell_icon);
            sonarImageLoader.displayImage(message.getPhotoUrl(), userIcon, R.drawable.list_user_placeholder);

            userBackgrounds.add(background);
            userIcons.add(userIcon);
        }
    }

    /**
     * Adds one cell per status, in array order.
     */
    private void updateTimeline(ViewGroup container, TwitterStatus[] statuses)
    {
        for (final TwitterStatus status: statuses)
        {
            View cell = mInflater.inflate(R.layout.cell_text_twitter, container, false);
            container.addView(cell);

            final TextView line1 = (TextView)cell.findViewById(R.id.chicklet_cell_line1);
            line1.setText(status.getText());
            final TextView line2 = (TextView)cell.findViewById(R.id.chicklet_cell_line2);
            // getCreatedAt goes through the Date constructor, and PrettyTime turns the result into
            // relative wording.
            line2.setText(mPrettyTime.format(new Date(status.getCreatedAt())));
            // The tag is the tweet's web address; for example, handle h1 and status id 42 append
            // h1/status/42 to TWITTER_ROOT_URL.
            cell.setTag(TWITTER_ROOT_URL + mUser.getTwitterHandle() + TWITTER_TWEET_EXTENSION + status.getId());
            cell.setOnClickListener(urlViewOnClickListener);
        }
    }
}
