/*
 * Builds the three pages of a pager from one list of rows per tab, inflating each row from its
 * ListObject and attaching shared touch and click handlers that open activities and log analytics.
 * setList must supply the data before the pager instantiates pages, because populateView reads
 * tabs directly. The row container of the most recently instantiated page is kept in layout, so
 * replaceView and release act on that page only. On the people page, a scroll listener fires a
 * MAXSCROLL event when the bottom is reached, until setNoMoreScroll(true) stops it.
 */
package me.sonar.android.adapter.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.ListViewType;
import me.sonar.android.async.event.BasicEvent;
import me.sonar.android.async.event.EventType;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.customviews.ObservableScrollView;
import me.sonar.android.customviews.ScrollViewListener;
import me.sonar.android.model.Social;
import me.sonar.android.model.User;
import me.sonar.android.model.Venue;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.AnalyticsHelper;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.UserCache;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.util.Ln;

public class HomepageAdapter extends PagerAdapter {
    /**
     * getCount returns this fixed number whatever tabs holds, so a non-empty tabs list needs an
     * inner list for each of these positions or tabs.get(position) fails.
     */
    private static final int NUM_TABS = 3;

    private static final int TAB_PEOPLE = 0;
    private static final int TAB_PLACES = 1;
    private static final int TAB_FRIENDS = 2;

    /**
     * One inner list per page, indexed by the page constants above; setList stores the caller's
     * list reference itself.
     */
    private List<List<ListObject>> tabs;
    /**
     * Overwritten on every instantiateItem, so it holds only the container of the last page the
     * pager built.
     */
    private ViewGroup layout;

    @Inject ActivityStarter activityStarter;
    @Inject LayoutInflater layoutInflater;
    @Inject AnalyticsHelper analyticsHelper;
    @Inject PreferencesHelper preferencesHelper;
    @Inject UserCache userCache;

    @Inject EventManager eventManager;

    @InjectResource (R.string.foursquare_home) String fsHome;
    @InjectResource (R.string.terms_title) String termsTitleString;
    @Inject SonarURL sonarURL;

    /**
     * While true, the people page stops firing MAXSCROLL.
     */
    private boolean noMoreScroll;

    // Highlights user rows while pressed
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tag is the ListObject that populateView or replaceView attached to the row.
            ListObject object = (ListObject) v.getTag();

            if (object.getType() == ListViewType.USER) {
                if (event.getAction() ==  MotionEvent.ACTION_DOWN)
                    v.findViewById(R.id.user_bg).setVisibility(View.VISIBLE);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.findViewById(R.id.user_bg).setVisibility(View.GONE);
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListObject object = (ListObject) v.getTag();
            if (object == null)
                Ln.d("error");
            else {
                Ln.d("item clicked");
                if (object.getType() == ListViewType.USER || object.getType() == ListViewType.FRIEND) {
                    User user = (User) object.getModel();

                    // The user is put in the cache under its person id before the profile activity
                    // is started with that same id.
                    userCache.clearAndPut(user.getPersonId(), user);

                    activityStarter.startChickletActivity(user.getPersonId());
                    // The relationship label comes from getRelationship, e.g. a non-friend with
                    // score 0 is logged as "anonymous".
                    analyticsHelper.userClicked("People", user.getScore(), user.getName(), getRelationship(user.isFriend(), user.getScore()));
                } else if (object.getType() == ListViewType.STATUS) {
                    activityStarter.startStatusActivity(preferencesHelper.getStatus());
                } else if (object.getType() == ListViewType.VENUE) {
                    activityStarter.startVenueActivity((Venue) object.getModel());
                } else if (object.getType() == ListViewType.INVITEFRIENDS) {
                    analyticsHelper.buttonClicked("invite_friends");
                    activityStarter.startInviteActivity();
                }
            }
        }
    };

    /**
     * Serves the three buttons of the Foursquare sign-up layout built in populateView, told apart
     * by view id.
     */
    private final View.OnClickListener fsqOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.list_fs_btn:
                    activityStarter.startAuthActivity(Social.FOURSQUARE);
                    break;
                case R.id.list_fs_terms:
                    activityStarter.startWebActivity(termsTitleString, sonarURL.webTermsURL());
                    break;
                // This case falls through to default, which only breaks.
                case R.id.list_fs_signup:
                    activityStarter.startBrowserIntent(fsHome);
                default:
                    break;
            }
        }
    };

    public void setList(List<List<ListObject>> tabs)
    {
        this.tabs = tabs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return NUM_TABS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        // Inflated without attaching to the container; it is added explicitly after it is
        // populated.
        ObservableScrollView scrollView = (ObservableScrollView) layoutInflater.inflate(getResourceId(), container, false);

        if (position == TAB_PEOPLE) {
            // Fire MAXSCROLL once the bottom of the list is reached
            scrollView.setScrollViewListener(new ScrollViewListener() {

                @Override
                public void onScrollChanged(ObservableScrollView view, int x, int y, int oldx, int oldy) {
                    if (!noMoreScroll) {
                        // diff is zero only when the last child's bottom edge meets the visible
                        // bottom, e.g. child bottom 1200, view height 800, scrollY 400 gives 1200
                        // - (800 + 400) = 0, so the event fires on every scroll change that lands
                        // exactly there.
                        View bottomView = view.getChildAt(view.getChildCount() - 1);
                        int diff = (bottomView.getBottom() - (view.getHeight() + view.getScrollY()));
                        if (diff == 0)
                            eventManager.fire(new BasicEvent(EventType.MAXSCROLL));
                    }
                }
            });
        }

        layout = (ViewGroup) scrollView.findViewById(R.id.linear_layout);
        populateView(position, layout);
        container.addView(scrollView);
        return scrollView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object is the scroll view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    public int getResourceId()
    {
        return R.layout.scrollview_observable;
    }

    /**
     * position is an index among the rows of the last instantiated page, not a page index; the new
     * row gets the click listener but not the touch highlight.
     */
    public void replaceView(int position, ListObject objectToInsert) {
        layout.removeViewAt(position);
        View row = layoutInflater.inflate(objectToInsert.getResourceId(), layout, false);
        objectToInsert.populate(row);
        row.setTag(objectToInsert);
        row.setOnClickListener(onClickListener);
        layout.addView(row, position);
    }

    // Helper Methods

    private void populateView(int position, ViewGroup view)
    {
        // With no tabs at all every page stays empty.
        if (!tabs.isEmpty()) {
            List<ListObject> tab = tabs.get(position);

            // Handle Foursquare sign up layouts
            if (position == TAB_PLACES && !preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
                View fsView = layoutInflater.inflate(R.layout.fs_signup, view, false);

                View loginButton = fsView.findViewById(R.id.list_fs_btn);
                View terms = fsView.findViewById(R.id.list_fs_terms);
                View signup = fsView.findViewById(R.id.list_fs_signup);

                loginButton.setOnClickListener(fsqOnClickListener);
                terms.setOnClickListener(fsqOnClickListener);
                signup.setOnClickListener(fsqOnClickListener);

                view.addView(fsView);
            } else if (!tab.isEmpty()) {
                for (ListObject o : tab) {
                    View row = layoutInflater.inflate(o.getResourceId(), view, false);
                    o.populate(row);
                    row.setTag(o);
                    row.setOnClickListener(onClickListener);
                    row.setOnTouchListener(onTouchListener);

                    view.addView(row);
                }

                // When the friends page has no row after the invite row and the header, the
                // no-friends text is appended below them.
                if (position == TAB_FRIENDS && tab.size() < 3) {
                    View noFriendsView = layoutInflater.inflate(R.layout.friends_none_text, view, false);
                    view.addView(noFriendsView);
                }
            }
        }
    }

    /**
     * Clearing tabs empties the caller's own list passed to setList, and only the last
     * instantiated page's drawables are unbound.
     */
    public void release()
    {
        if (tabs != null)
            tabs.clear();
        SonarActivityHelper.unbindDrawables(layout);
    }

    public void setNoMoreScroll(boolean state) {
        noMoreScroll = state;
    }

    private String getRelationship(boolean friend, int score) {
        return friend ? "friends" : (score > 0) ? "relevant" : "anonymous";
    }
}
