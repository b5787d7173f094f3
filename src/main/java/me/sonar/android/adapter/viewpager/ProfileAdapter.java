/*
 * Pager adapter that shows one profile card per user. Each page is inflated from profile_card and
 * filled by populateView; when the page is destroyed, its photo is unbound from the image loader.
 * The user list comes from setUsers, which caches its size as the page count and asks the pager to
 * refresh. Five static lists are kept in parallel by position. A service's index in socialList
 * picks its row, icon, text and background views, and the index of a clicked background picks the
 * service back. Each page gets one click listener that serves both the message button and the
 * service backgrounds, and view tags decide what that listener does.
 */
package me.sonar.android.adapter.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.sonar.android.R;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.model.Social;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.User;
import me.sonar.android.model.UserProfile;
import me.sonar.android.model.UserProfileTwitter;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.android.utility.SonarImageLoader;
import me.sonar.android.utility.StringHelper;
import me.sonar.android.utility.UserCache;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

public class ProfileAdapter extends PagerAdapter
{
    private static final String SONAR_TAG = "Sonar";
    private static final String CONNECT = "connect";
    private static final String TWITTER_AUTH_TAG = "Twitter Auth";

    /**
     * Order matters: position i here must match position i in viewIdList, iconIdList, textIdList
     * and bgIdList, because populateView and the click listener cross between these lists by index
     * alone.
     */
    private static final List<Social> socialList = new ArrayList<Social>();
    static
    {
        socialList.add(Social.SONAR);
        socialList.add(Social.FOURSQUARE);
        socialList.add(Social.FACEBOOK);
        socialList.add(Social.LINKEDIN);
        socialList.add(Social.TWITTER);
    }
    private static final List<Integer> viewIdList = new ArrayList<Integer>();
    static
    {
        viewIdList.add(R.id.profile_so);
        viewIdList.add(R.id.profile_fs);
        viewIdList.add(R.id.profile_fb);
        viewIdList.add(R.id.profile_li);
        viewIdList.add(R.id.profile_tw);
    }
    private static final List<Integer> iconIdList = new ArrayList<Integer>();
    static
    {
        iconIdList.add(R.id.profile_so_icon);
        iconIdList.add(R.id.profile_fs_icon);
        iconIdList.add(R.id.profile_fb_icon);
        iconIdList.add(R.id.profile_li_icon);
        iconIdList.add(R.id.profile_tw_icon);
    }
    private static final List<Integer> textIdList = new ArrayList<Integer>();
    static
    {
        textIdList.add(R.id.profile_so_text);
        textIdList.add(R.id.profile_fs_text);
        textIdList.add(R.id.profile_fb_text);
        textIdList.add(R.id.profile_li_text);
        textIdList.add(R.id.profile_tw_text);
    }
    private static final List<Integer> bgIdList = new ArrayList<Integer>();
    static
    {
        bgIdList.add(R.id.profile_so_bg);
        bgIdList.add(R.id.profile_fs_bg);
        bgIdList.add(R.id.profile_fb_bg);
        bgIdList.add(R.id.profile_li_bg);
        bgIdList.add(R.id.profile_tw_bg);
    }

    @InjectResource(R.color.white) int white;
    @InjectResource(R.color.gray) int grey;
    @InjectResource(R.string.profile_say_hi_sonar) String sayHiSonarString;
    @InjectResource(R.string.profile_twitter_login) String loginTwitterString;
    @InjectResource(R.string.profile_twitter_invite) String inviteTwitterString;
    @InjectResource(R.string.profile_unavailable) String unavailableString;
    @InjectResource(R.string.profile_pagination) String paginationString;
    @InjectResource(R.string.profile_connections) String connectionString;
    
    private List<User> mUsers;
    /**
     * Taken from the list when setUsers runs and left at 0 until then, so the pager shows no pages
     * before the first setUsers call.
     */
    private int mCount;

    @Inject LayoutInflater mInflater;
    @Inject PreferencesHelper preferencesHelper;
    @Inject ActivityStarter activityStarter;
    @Inject TwitterHelper twitterHelper;
    @Inject SonarImageLoader sonarImageLoader;
    @Inject UserCache userCache;
    @Inject XmppHelper xmppHelper;

    /**
     * Must run before any page is built, since populateView reads mUsers; notifyDataSetChanged
     * makes the pager ask getCount again.
     */
    public void setUsers(List<User> usersList)
    {
        mUsers = usersList;
        mCount = usersList.size();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mCount;
    }

    @Override public Object instantiateItem(ViewGroup container, int position)
    {
        // The inflated view is both added to the container and returned as the page key, which is
        // the object isViewFromObject compares against.
        View view = mInflater.inflate(getResourceId(), container, false);
        container.addView(view);
        populateView(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The photo is unbound from the image loader before the view leaves the container.
        unbindCurrent((View)object);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }


    public int getResourceId()
    {
        return R.layout.profile_card;
    }

    public void populateView(int position, final View view)
    {
        final User user = mUsers.get(position);
        Map<Social, UserProfile> dict = user.getDict();

        ImageView photo = (ImageView)view.findViewById(R.id.profile_icon);
        TextView name = (TextView)view.findViewById(R.id.profile_name);
        TextView status = (TextView)view.findViewById(R.id.profile_status);
        TextView location = (TextView)view.findViewById(R.id.profile_location);
        TextView bio = (TextView)view.findViewById(R.id.profile_bio);
        final Button messageButton = (Button)view.findViewById(R.id.profile_button);
        View buttonLayout = view.findViewById(R.id.profile_button_frame);
        TextView connections = (TextView)view.findViewById(R.id.profile_connections);
        TextView pagination = (TextView)view.findViewById(R.id.profile_pagination);

        sonarImageLoader.displayImage(user.getPictureUrl(), photo, R.drawable.list_user_placeholder);
        name.setText(user.getName());
        // Status must be neither null nor empty to show, while location only has to be non-null;
        // visibility is only ever switched to VISIBLE here.
        if (!StringHelper.isNullOrEmpty(user.getStatusMessage()))
        {
            status.setVisibility(View.VISIBLE);
            status.setText(user.getStatusMessage());
        }
        if (user.getLocation() != null)
        {
            location.setVisibility(View.VISIBLE);
            location.setText(user.getLocation());
        }
        // Both branches end with two newlines, so the bio block keeps the same trailing space with
        // or without a bio.
        if (user.getBio() != null)
        {
            bio.setText(user.getBio()+"\n\n");
        }
        else
        {
            bio.setText("\n\n");
        }
        connections.setText(String.format(connectionString, user.getName()));

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag set further down picks the action: SONAR_TAG opens chat,
                // TWITTER_AUTH_TAG opens Twitter sign-in, and any other string is passed on as the
                // tweet text.
                String tag = (String)v.getTag();
                Ln.d(tag);
                if (v == messageButton)
                {
                    // In the branch that hides the button frame, no tag is ever set, so a null tag
                    // does nothing.
                    if (tag == null) {return;}
                    else if (tag.equals(SONAR_TAG))
                    {
                        activityStarter.startChatActivity(new SonarChatUser(user.getSonarId(), user.getName(), user.getPictureUrl(), user.getBio()));
                    }
                    else if (tag.equals(TWITTER_AUTH_TAG))
                    {
                        activityStarter.startAuthActivity(Social.TWITTER);
                    }
                    else
                    {
                        activityStarter.startTweetActivity(tag, "Say Hi", user.getName());
                    }
                }
                else
                {
                    // Maps the clicked background back to its service by shared index; for
                    // example, profile_fb_bg sits at index 2 in bgIdList, so socialList yields
                    // FACEBOOK.
                    Social social = ProfileAdapter.socialList.get(bgIdList.indexOf(v.getId()));
                    // CONNECT is only set on enabled rows whose provider is not yet connected; all
                    // other rows open the service's detail screen.
                    if (tag != null && CONNECT.equals(tag))
                    {
                        activityStarter.startAuthActivity(social);
                    }
                    else
                    {
                        unbindCurrent(view);
                        // The detail activity receives only the person id, so the user is put into
                        // the cache under that id before it starts.
                        userCache.clearAndPut(user.getPersonId(), user);
                        activityStarter.startChickletActivity(social, user.getPersonId());
                    }
                }
            }
        };

        messageButton.setOnClickListener(onClickListener);

        // The options are tried in a fixed order: a Sonar id wins, then a missing Twitter login,
        // then a Twitter handle. If none applies, the button frame is hidden and a notice is
        // shown.
        if (user.getSonarId() != null)
        {
            messageButton.setText(String.format(sayHiSonarString, user.getName()));
            messageButton.setBackgroundResource(R.drawable.btn_yellow_select);
            messageButton.setTag(SONAR_TAG);
        }
        else if (!twitterHelper.isAvailable())
        {
            messageButton.setText(loginTwitterString);
            messageButton.setTag(TWITTER_AUTH_TAG);
        }
        else if (user.getTwitterHandle() != null)
        {
            messageButton.setText(String.format(inviteTwitterString, user.getTwitterHandle()));
            // Assumes the user's map holds a Twitter profile whenever a Twitter handle exists; the
            // ready-made tweet text becomes the tag that the listener sends.
            messageButton.setTag(((UserProfileTwitter)user.getDict().get(Social.TWITTER)).getTweetAtCopy());
        }
        else
        {
            buttonLayout.setVisibility(View.GONE);
            TextView unavailableText = (TextView) view.findViewById(R.id.no_msging_text);
            unavailableText.setVisibility(View.VISIBLE);
            unavailableText.setText(String.format(unavailableString, user.getName()));
        }

        // Every key must be one of the five services in socialList; otherwise indexOf returns -1
        // and the id lookups fail.
        for (Social service : dict.keySet())
        {
            UserProfile profile = dict.get(service);

            int index = socialList.indexOf(service);
            View row = view.findViewById(viewIdList.get(index));
            row.setVisibility(View.VISIBLE);

            TextView text = (TextView)view.findViewById(textIdList.get(index));
            text.setText(profile.getSummary());
            text.setTextColor(profile.isEnabled() ? white : grey);

            View icon = view.findViewById(iconIdList.get(index));
            icon.setEnabled(profile.isEnabled());

            ImageView bg = (ImageView)view.findViewById(bgIdList.get(index));
            bg.setEnabled(profile.isEnabled());
            bg.setOnClickListener(onClickListener);
            // Enabled but unconnected providers get the sign-in background and the CONNECT tag, so
            // a tap starts authentication instead of opening details.
            if (profile.isEnabled() && !preferencesHelper.getProviderConnected(profile.getService()))
            {
                bg.setBackgroundResource(R.drawable.profile_tab_signin_select);
                bg.setTag(CONNECT);
            }
        }
        // Page numbers count from one; for example, position 0 of 5 users formats with 1 and 5.
        pagination.setText(String.format(paginationString, (position + 1), getCount()));
    }

    /**
     * Any exception from finding or unbinding the photo is logged at debug level and swallowed, so
     * destroyItem still goes on to remove the view.
     */
    public void unbindCurrent(View view)
    {
        try
        {
            ImageView photo = (ImageView)view.findViewById(R.id.profile_icon);
            sonarImageLoader.unbind(photo);
        }
        catch (Exception e)
        {
            Ln.d(e);
        }
    }
}
