/*
 * Android screen that shows three swipeable tabs (people nearby, places, friends), each backed by
 * a list of ListObject rows fed to a shared pager adapter. A location arrives through
 * onLocationEvent, which starts REST requests (AsyncGet) for the visible tab only. Each request is
 * tagged with an identifier: placesId, or the people and friends header resource strings.
 * onRestEvent uses that tag to fill the model lists, and refreshList rebuilds the matching row
 * list and republishes tabs. Loading flags, task references, distance maxima and paging counters
 * are shared across these handlers. A MAXSCROLL event pages in more second-degree users, which
 * addExtraUsers appends while keeping the scroll position.
 */
package me.sonar.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.list.FriendObject;
import me.sonar.android.adapter.list.HeaderObject;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.StatusObject;
import me.sonar.android.adapter.list.TextObject;
import me.sonar.android.adapter.list.UserObject;
import me.sonar.android.adapter.list.VenueObject;
import me.sonar.android.adapter.viewpager.HomepageAdapter;
import me.sonar.android.async.AsyncGet;
import me.sonar.android.async.AsyncLocation;
import me.sonar.android.async.event.BasicEvent;
import me.sonar.android.async.event.EventType;
import me.sonar.android.async.event.LocationEvent;
import me.sonar.android.async.event.RestEvent;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.customviews.ObservableScrollView;
import me.sonar.android.model.PongType;
import me.sonar.android.model.Social;
import me.sonar.android.model.Status;
import me.sonar.android.model.User;
import me.sonar.android.model.Venue;
import me.sonar.android.model.VenueType;
import me.sonar.android.model.VenueUsers;
import me.sonar.android.utility.ActivityStarter;
import me.sonar.android.utility.ExtraKeysHelper;
import me.sonar.android.utility.FriendsCache;
import me.sonar.android.utility.LocationHelper;
import me.sonar.android.utility.MetricSystemConversionHelper;
import me.sonar.android.utility.SonarActivityHelper;
import me.sonar.android.utility.SonarImageLoader;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Fields fall into groups: injected collaborators, optional launch extras, resource strings that
 * double as event tags, tab views, per-request loading flags and tasks, row lists, and model
 * lists. The handlers below mutate them in place, so a change to one handler usually has to be
 * mirrored in the loading-flag checks of refreshList and onRestEvent.
 */
@ContentView(R.layout.activity_homepage)
public class HomepageActivity extends TemplateActivity {

    @Inject
    SonarImageLoader sonarImageLoader;
    @Inject
    SonarURL sonarURL;
    @Inject
    AsyncLocation asyncLocation;
    @Inject
    HomepageAdapter homepageAdapter;
    @Inject
    FriendsCache friendsCache;
    @Inject
    MetricSystemConversionHelper metricSystemConversionHelper;
    @Inject
    ActivityStarter activityStarter;
    @Inject
    SonarActivityHelper helper;
    @Inject
    LocationHelper locationHelper;

    /**
     * Optional extras from a Foursquare callback launch; fsqContent is parsed in onCreate as
     * URL-encoded text holding latitude and longitude separated by the first colon.
     */
    @InjectExtra(optional = true, value = ExtraKeysHelper.KEY_FSQ_CALLBACK)
    String fsqCallback;
    @InjectExtra(optional = true, value = ExtraKeysHelper.KEY_FSQ_CONTENT)
    String fsqContent;

    /**
     * These header strings are shown as list headers and are also used as RestEvent identifiers.
     * Routing in onRestEvent and refreshList depends on them being distinct from each other and
     * from placesId and statusId.
     */
    @InjectResource(R.string.header_friends)
    String friendsHeaderString;
    /**
     * Used with String.format and a count, so the resource is expected to hold exactly one count
     * placeholder.
     */
    @InjectResource(R.string.nearby_first_header)
    String firstHeaderString;
    @InjectResource(R.string.nearby_second_header)
    String secondHeaderString;
    /**
     * Formatted with the converted best distance and appended after a header in refreshView and
     * addExtraUsers.
     */
    @InjectResource(R.string.nearby_header_suffix)
    String headerSuffix;
    @InjectResource(R.string.error_message)
    String errorString;

    @InjectView(R.id.activity_homepage)
    LinearLayout mainLayout;

    @InjectView(R.id.homepage_viewpager)
    ViewPager viewPager;

    /**
     * Each tab has a label and an underline view; exactly one label is selected and one underline
     * visible at a time, kept in step by onClickListener and tabChanger.
     */
    @InjectView(R.id.tab_people_text)
    TextView peopleText;
    @InjectView(R.id.tab_people_below)
    View peopleBelowView;

    @InjectView(R.id.tab_places_text)
    TextView placesText;
    @InjectView(R.id.tab_places_below)
    View placesBelowView;

    @InjectView(R.id.tab_friends_text)
    TextView friendsText;
    @InjectView(R.id.tab_friends_below)
    View friendsBelowView;

    /**
     * Identifiers for the status and places requests; people and friends requests use the header
     * strings instead, and paging uses secondHeaderString plus "+".
     */
    private static final String statusId = "STATUS_ID";
    private static final String placesId = "PLACES_ID";
    /**
     * Key under which the last friends response is stored in friendsCache and read back when
     * friends is empty.
     */
    private static final String FRIENDS_CACHE_HASH = "FRIENDS_CACHE_HASH";

    /**
     * Pager page indices; they must match the order in which initTabs adds the three lists.
     */
    private static final int TAB_PEOPLE = 0;
    private static final int TAB_PLACES = 1;
    private static final int TAB_FRIENDS = 2;

    /**
     * Each flag is set true when its request starts and cleared when its result or exception
     * arrives or by cancelTasks. The refresh animation stops only when the flags belonging to the
     * visible tab are all false.
     */
    private boolean firstDegreeLoading;
    private boolean secondDegreeLoading;
    private boolean secondDegreeExtraLoading;
    private boolean placesLoading;
    private boolean friendsLoading;

    /**
     * Row lists are cleared and refilled in place rather than replaced, so tabs keeps pointing at
     * the same three objects.
     */
    private List<ListObject> nearbyList;
    private List<ListObject> placesList;
    private List<ListObject> friendsList;
    private List<List<ListObject>> tabs;
    private List<User> firstDegree;
    private List<User> secondDegree;
    private List<User> secondDegreeExtra;
    private List<User> friends;
    /**
     * Kept so addExtraUsers can rewrite the second-degree header text after more users are paged
     * in.
     */
    private HeaderObject friendsHeader;
    private HeaderObject futureFriendsHeader;
    private Dialog locationErrorDialog;
    private Dialog rateDialog;

    /**
     * relevantLimit is the page size of the first second-degree request, friendLimit the size of
     * the first-degree request, and extraRelevantLimit the size of each later page.
     */
    private static final int relevantLimit = 10;
    private static final int friendLimit = 50;
    private static final int extraRelevantLimit = 10;

    private VenueType[] venueTypes;
    private int tabPosition;
    /**
     * Largest distance in meters among loaded first-degree and second-degree users, shown in the
     * header suffix; startRefresh resets both on the people tab.
     */
    private double bestDistance1;
    private double bestDistance2;
    /**
     * Running count of second-degree users added across the first page and later pages. It is the
     * offset for the next page: after a first page of 10, MAXSCROLL asks for 10 more starting at
     * 10.
     */
    private int futureFriendsCount;
    /**
     * Accumulated per page in onRestEvent for analytics; relevant means score above zero,
     * anonymous means the rest.
     */
    private int relevantExtraFutureFriendsCount;
    private int anonymousExtraFriendsCount;
    private AsyncGet firstDegreeTask;
    private AsyncGet secondDegreeTask;
    private AsyncGet secondDegreeExtraTask;
    private AsyncGet statusTask;
    private AsyncGet placesTask;
    private AsyncGet friendsTask;
    private Location location;

    /**
     * homepageActive is true between onStart/onResume and onPause/onStop and gates location
     * requests. dataAvailable makes onResume call update only once. fsqAvailable caches the
     * Foursquare connection, and fromFsq is passed to the nearby URL.
     */
    private boolean homepageActive = false;
    private boolean dataAvailable = false;
    private boolean fsqAvailable = false;
    private boolean fromFsq = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.setMainLayout(mainLayout);

        // All lists must exist before any handler or initTabs touches them.
        nearbyList = new ArrayList<ListObject>(relevantLimit);
        placesList = new ArrayList<ListObject>();
        friendsList = new ArrayList<ListObject>();
        firstDegree = new ArrayList<User>();
        secondDegree = new ArrayList<User>(relevantLimit);
        secondDegreeExtra = new ArrayList<User>(relevantLimit);
        friends = new ArrayList<User>();

        // Tab labels are uppercased in code from whatever text the layout gives them.
        peopleText.setText(peopleText.getText().toString().toUpperCase());
        placesText.setText(placesText.getText().toString().toUpperCase());
        friendsText.setText(friendsText.getText().toString().toUpperCase());

        //default tab selection to be people
        peopleText.setSelected(true);
        placesText.setSelected(false);
        friendsText.setSelected(false);
        peopleBelowView.setVisibility(View.VISIBLE);
        placesBelowView.setVisibility(View.GONE);
        friendsBelowView.setVisibility(View.GONE);

        // Snapshot of the Foursquare connection; onRestart compares against it to detect a
        // connection made while the screen was stopped.
        fsqAvailable = preferencesHelper.getProviderConnected(Social.FOURSQUARE);

        // Foursquare callback launch: use the location it carries instead of asking the device.
        // Example: content "40.7%3A-73.9" decodes to "40.7:-73.9", giving latitude 40.7 and
        // longitude -73.9.
        if (fsqCallback != null) {
            fromFsq = true;
            // tabs must exist before gotLocation runs; it is created again below for every launch
            // path.
            tabs = new ArrayList<List<ListObject>>(homepageAdapter.getCount());
            try {
                fsqContent = URLDecoder.decode(fsqContent, "UTF-8");
                Location fsqLocation = new Location("Foursquare");
                int colonIndex = fsqContent.indexOf(':');
                fsqLocation.setLatitude(Double.parseDouble(fsqContent.substring(0, colonIndex)));
                fsqLocation.setLongitude(Double.parseDouble(fsqContent.substring(colonIndex + 1)));
                // Set only after parsing succeeds, so onResume does not start a second
                // device-location update.
                dataAvailable = true;
                startRefreshAnimation();
                startRefresh();
                // Hands the parsed location to asyncLocation, after startRefresh has cleared
                // earlier tasks and counters.
                asyncLocation.gotLocation(fsqLocation);
            } catch (Exception e) {
                Ln.d(e);
            }
        }

        // Also set in onResume; both paths leave the listener attached while the screen is
        // visible.
        viewPager.setOnPageChangeListener(tabChanger);

        tabs = new ArrayList<List<ListObject>>(homepageAdapter.getCount());
        // Wires the three still-empty lists into the pager so it has pages before any data
        // arrives.
        initTabs();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Picks up a status changed on another screen while this one was stopped.
        refreshStatus();
        // Foursquare was connected while stopped: rebuild all tabs so the places tab can use it.
        if (fsqAvailable == false && preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
            fsqAvailable = true;
            refreshView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered by cancelTasks and onDestroy.
        asyncLocation.registerBatteryLevelReceiver();

        homepageActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        homepageActive = false;
        // Cancelling also clears every loading flag, so a later refresh starts from a clean state.
        cancelTasks();
    }

    @Override
    public void onPause() {
        super.onPause();
        homepageActive = false;
        //Unbind the listeners
        peopleText.setOnClickListener(null);
        placesText.setOnClickListener(null);
        friendsText.setOnClickListener(null);
        viewPager.setOnPageChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        homepageActive = true;
        //Bind the listeners
        peopleText.setOnClickListener(onClickListener);
        placesText.setOnClickListener(onClickListener);
        friendsText.setOnClickListener(onClickListener);
        viewPager.setOnPageChangeListener(tabChanger);

        // Only the first resume without data triggers update; the flag then stays true for later
        // resumes.
        if (!dataAvailable) {
            Ln.d("Data wasn't available, refresh");
            dataAvailable = true;
            update();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: release images and dialogs, empty the row lists and the adapter, then
        // detach the pager and unbind drawables from the tab views and the layout.
        sonarImageLoader.reset();
        helper.dismissError();
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
            locationErrorDialog.dismiss();
        }
        nearbyList.clear();
        placesList.clear();
        friendsList.clear();
        tabs.clear();
        homepageAdapter.release();
        SonarActivityHelper.unbindDrawables(peopleText);
        SonarActivityHelper.unbindDrawables(peopleBelowView);
        SonarActivityHelper.unbindDrawables(placesText);
        SonarActivityHelper.unbindDrawables(placesBelowView);
        SonarActivityHelper.unbindDrawables(friendsText);
        SonarActivityHelper.unbindDrawables(friendsBelowView);
        viewPager.removeAllViews();
        viewPager.setAdapter(null);
        SonarActivityHelper.unbindDrawables(mainLayout);

        if (asyncLocation != null) {
            asyncLocation.cancelBatteryLevelReceiver();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The menu is re-inflated after a configuration change, so the refresh item is hidden
        // first and looked up again by initializeRefreshItem.
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }
        if (menu != null) {
            menu.clear();
            getSupportMenuInflater().inflate(R.menu.menu_default, menu);
        }
        initializeRefreshItem();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only marks the launch as coming from Foursquare; the new intent's content is not parsed
        // here.
        if (intent.getStringExtra(ExtraKeysHelper.KEY_FSQ_CALLBACK) != null) {
            fromFsq = true;
        }
    }

    @Override
    protected void update() {
        super.update();
        // Clears running tasks and people counters before requesting a location; onLocationEvent
        // then picks the requests for the visible tab.
        startRefresh();
        // Skips the location request when the screen is not active.
        if (isActive()) {
            asyncLocation.getLocation(true);
        } else {
            Ln.d("aborting asyncLocation.getLocation because the HomepageActivity is not active");
        }
    }

    private void startRefresh() {
        Ln.d("HomepageActivity startRefresh");
        // Cancels every task regardless of tab. The counters are reset only on the people tab
        // because only people paging uses them.
        cancelTasks();
        if (tabPosition == TAB_PEOPLE) {
            homepageAdapter.setNoMoreScroll(false);
            bestDistance1 = 0;
            bestDistance2 = 0;
            futureFriendsCount = 0;
            relevantExtraFutureFriendsCount = 0;
            anonymousExtraFriendsCount = 0;
        }
    }

    protected boolean isActive() {
        return homepageActive;
    }

    /**
     * Stores the location even when it is 0/0, so later MAXSCROLL paging uses whatever was last
     * received. A valid location loads only the visible tab.
     */
    private void onLocationEvent(@Observes LocationEvent event) {
        Ln.d("HomepageActivity onLocationEvent");
        location = event.getLocation();
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            if (isActive()) {
                // On places, updatePlaces sends nothing without Foursquare, so refreshView
                // rebuilds all tabs from data already held.
                if (tabPosition == TAB_PLACES) {
                    updatePlaces();
                    if (!preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
                        refreshView();
                    }
                } else if (tabPosition == TAB_FRIENDS) {
                    updateFriends();
                } else {
                    updatePeople();
                }
            } else {
                Ln.d("not attempting refresh as Homepage Activity is not visible or active");
            }
        } else {
            Ln.d("received a 0.0/0.0 location event. Not going to propagate in order to avoid errors");
        }
    }

    /**
     * Routes REST results by identifier. On failure the matching loading flag is cleared and the
     * list is redrawn with the data it already has. On success the model lists are filled, then
     * refreshList rebuilds rows.
     */
    private void onRestEvent(@Observes RestEvent event) {
        String identifier = event.getIdentifier();
        Ln.d("HomepageActivity onRestEvent: " + identifier);
        Object result = event.getResult();
        if (result instanceof Exception) {
            Ln.d("Exception on -- " + identifier);
            if (identifier.equals(placesId)) {
                placesLoading = false;
            } else if (identifier.equals(firstHeaderString)) {
                firstDegreeLoading = false;
            } else if (identifier.equals(secondHeaderString)) {
                secondDegreeLoading = false;
            } else if (identifier.equals(secondHeaderString + "+")) {
                secondDegreeExtraLoading = false;
                homepageAdapter.setNoMoreScroll(true);
                // addExtraUsers below adds nothing, as the previous page is shown already.
                secondDegreeExtra.clear();
            } else if (identifier.equals(friendsHeaderString)) {
                friendsLoading = false;
            }
            refreshList(identifier);
        } else {
            if (identifier.equals(statusId)) {
                Ln.d("updating status");
                if (result != null) {
                    // Stored without touching the list; refreshStatus later compares row 0 against
                    // this value.
                    preferencesHelper.setStatus((String) result);
                }
            } else if (identifier.equals(placesId)) {
                Ln.d("updating places");
                placesLoading = false;
                // Replaces all places data; refreshPlaces turns it into rows.
                venueTypes = (VenueType[]) result;
                analyticsHelper.pageLoaded("places");
            } else if (identifier.equals(friendsHeaderString)) {
                Ln.d("populating friends");
                // Every friend is marked as a friend before the list is swapped in and cached, so
                // refreshFriends can fall back to the cache when friends is empty.
                List<User> friendz = ((VenueUsers) result).getUsers();

                friends.clear();
                for (User friend : friendz) {
                    friend.setFriend(true);
                }
                friends.addAll(friendz);

                friendsCache.clearAndPut(FRIENDS_CACHE_HASH, friends);
                friendsLoading = false;
                analyticsHelper.pageLoaded("friends");
            } else {
                List<User> personNearby = ((VenueUsers) result).getUsers();
                if (identifier.equals(firstHeaderString)) {
                    Ln.d("populating first degree");
                    // The list is rebuilt from scratch. contains relies on User equality to drop
                    // duplicates, and bestDistance1 keeps the largest distance seen.
                    firstDegree.clear();
                    if (!personNearby.isEmpty()) {
                        for (User nearbyPerson : personNearby) {
                            if (!firstDegree.contains(nearbyPerson)) {
                                nearbyPerson.setFriend(true);
                                firstDegree.add(nearbyPerson);
                                bestDistance1 = Math.max(nearbyPerson.getPong().getDistanceMeters(), bestDistance1);
                            }
                        }
                    }
                    firstDegreeLoading = false;
                } else if (identifier.equals(secondHeaderString)) {
                    Ln.d("populating second degree");
                    secondDegree.clear();
                    // A response shorter than a full page means no more pages exist: for example,
                    // 7 users under the limit of 10 turns paging off.
                    if (personNearby.isEmpty() || personNearby.size() < relevantLimit) {
                        homepageAdapter.setNoMoreScroll(true);
                    }
                    if (!personNearby.isEmpty()) {
                        for (User nearbyPerson : personNearby) {
                            if (!secondDegree.contains(nearbyPerson)) {
                                secondDegree.add(nearbyPerson);
                                bestDistance2 = Math.max(nearbyPerson.getPong().getDistanceMeters(), bestDistance2);
                                // futureFriendsCount is not reset here; it grows across responses
                                // until startRefresh resets it, and it drives both the header
                                // count and the next page offset.
                                futureFriendsCount++;
                            }
                        }
                    }
                    secondDegreeLoading = false;
                } else if (identifier.equals(secondHeaderString + "+")) {
                    Ln.d("checking second+ degree");
                    // Holds only the newest page; addExtraUsers appends these rows to nearbyList,
                    // which keeps the earlier pages.
                    secondDegreeExtra.clear();

                    // A paging response shorter than extraRelevantLimit is the last page: paging
                    // turns off, and its users are still added. An empty one returns here.
                    if (personNearby.isEmpty()) {
                        stopRefreshAnimation();
                        homepageAdapter.setNoMoreScroll(true);
                        return;
                    }
                    // For example, a page of 4 under the limit of 10 turns paging off, but those 4
                    // users are still added below.
                    if (personNearby.size() < extraRelevantLimit) {
                        homepageAdapter.setNoMoreScroll(true);
                    }

                    for (User nearbyPerson : personNearby) {
                        if (!secondDegreeExtra.contains(nearbyPerson)) {
                            secondDegreeExtra.add(nearbyPerson);
                            bestDistance2 = Math.max(nearbyPerson.getPong().getDistanceMeters(), bestDistance2);
                            futureFriendsCount++;
                        }
                    }

                    secondDegreeExtraLoading = false;
                }
                // Runs only once all three people requests have finished, so the analytics counts
                // cover a complete load.
                if (!firstDegreeLoading && !secondDegreeLoading && !secondDegreeExtraLoading) {
                    int relevantFutureFriendsCount = 0;
                    int anonymousFutureFriendsCount = 0;
                    for (User user : secondDegree) {
                        if (user.getScore() > 0) {
                            relevantFutureFriendsCount++;
                        } else {
                            anonymousFutureFriendsCount++;
                        }
                    }
                    for (User user : secondDegreeExtra) {
                        if (user.getScore() > 0) {
                            relevantExtraFutureFriendsCount++;
                        } else {
                            anonymousExtraFriendsCount++;
                        }
                    }

                    // Reports the first-degree count, then relevant and anonymous second-degree
                    // counts summed over the first page and the paged extras.
                    analyticsHelper.pageLoaded("people", firstDegree.size(), relevantExtraFutureFriendsCount + relevantFutureFriendsCount,
                            anonymousExtraFriendsCount + anonymousFutureFriendsCount);
                }
            }
            refreshList(identifier);
        }
    }

    private void onBasicEvent(@Observes BasicEvent event) {
        // Requests the next second-degree page, with futureFriendsCount as the offset. The loading
        // flag stops repeated scroll events from starting overlapping page requests.
        if (event.getType() == EventType.MAXSCROLL) {
            Ln.d("max scroll event received");
            if (!secondDegreeExtraLoading) {
                // Uses the last stored location and the latitude/longitude form of the URL, which
                // takes no fromFsq argument.
                String url = sonarURL.getNearbyURL(location.getLatitude(), location.getLongitude(),
                        2, extraRelevantLimit, futureFriendsCount);
                secondDegreeExtraTask = new AsyncGet(this, url, VenueUsers.class, secondHeaderString + "+");
                secondDegreeExtraTask.execute();
                secondDegreeExtraLoading = true;
                startRefreshAnimation();
            }
        }
    }

    /**
     * Rebuilds people rows as: status row, then the first-degree header and users, then the
     * second-degree header and users. Headers here carry counts but no distance suffix. Rows added
     * by addExtraUsers are not included, so a full rebuild drops paged users.
     */
    private void refreshPeople() {
        Ln.d("HomepageActivity Refreshing People");
        relevantExtraFutureFriendsCount = 0;
        nearbyList.clear();
        Status status = new Status();
        status.setPicUrl(preferencesHelper.getPhotoURL());
        status.setStatus(preferencesHelper.getStatus());
        StatusObject statusObject = helper.provideStatusObject();
        statusObject.setModel(status);
        nearbyList.add(statusObject);

        if (!firstDegree.isEmpty()) {
            friendsHeader = helper.provideHeaderObject();
            // For example, with 3 first-degree users the header is firstHeaderString formatted
            // with 3, then uppercased.
            friendsHeader.setModel(String.format(firstHeaderString, firstDegree.size()).toUpperCase());
            nearbyList.add(friendsHeader);
            for (User nearbyPerson : firstDegree) {
                UserObject object = helper.provideUserObject();
                object.setModel(nearbyPerson);
                nearbyList.add(object);
            }
        }

        if (!secondDegree.isEmpty()) {
            futureFriendsHeader = helper.provideHeaderObject();
            // futureFriendsHeader is kept for addExtraUsers, which rewrites its text as more pages
            // arrive.
            if (futureFriendsHeader != null) {
                futureFriendsHeader.setModel(String.format(secondHeaderString, futureFriendsCount).toUpperCase());
                nearbyList.add(futureFriendsHeader);
            }

            for (User nearbyPerson : secondDegree) {
                UserObject object = helper.provideUserObject();
                object.setModel(nearbyPerson);
                nearbyList.add(object);
            }
        }

        Ln.d("# Nearby Items: " + nearbyList.size());
    }

    /**
     * Each venue type becomes a header (the "nearby" type, matched case-insensitively, gets
     * R.string.nearby; any other type gets R.string.whats_hot) followed by each venue and a border
     * row. With no data, a single black error text row is shown.
     */
    private void refreshPlaces() {
        Ln.d("HomepageActivity Refreshing Places");
        placesList.clear();

        if (venueTypes != null) {
            for (VenueType venueType : venueTypes) {
                HeaderObject header = helper.provideHeaderObject();
                Resources res = getResources();
                if (venueType.getType().equalsIgnoreCase("nearby")) {
                    header.setModel(res.getString(R.string.nearby));
                } else {
                    header.setModel(res.getString(R.string.whats_hot));
                }
                placesList.add(header);
                List<Venue> venueList = venueType.getVenues();
                for (Venue venue : venueList) {
                    VenueObject object = helper.provideVenueObject();
                    object.setModel(venue);
                    placesList.add(object);
                    ListObject borderObject = helper.provideVenueBorderObject();
                    placesList.add(borderObject);
                }
            }
        }
        // Covers a null venueTypes (no result yet, failed request or no Foursquare) and types with
        // no venues.
        if (placesList.isEmpty()) {
            TextObject noneFound = helper.provideTextObject();
            noneFound.setModel(errorString);
            noneFound.setBlack();
            placesList.add(noneFound);
        }
    }

    /**
     * Friends rows are an invite row and a header, then one row per friend; when friends is empty
     * it is refilled from the cache first.
     */
    private void refreshFriends() {
        Ln.d("HomepageActivity Refreshing Friends");
        friendsList.clear();
        friendsList.add(helper.provideInviteFriendsObject());

        HeaderObject header = helper.provideHeaderObject();
        header.setModel(friendsHeaderString.toUpperCase());
        friendsList.add(header);

        if (friends.isEmpty()) {
            Ln.d("Pulling friends from cache");
            if (friendsCache.get(FRIENDS_CACHE_HASH) != null) {
                friends.addAll(friendsCache.get(FRIENDS_CACHE_HASH));
            }
        }
        if (!friends.isEmpty()) {
            for (User friend : friends) {
                FriendObject friendObject = helper.provideFriendsObject();
                friendObject.setModel(friend);
                friendsList.add(friendObject);
            }
        }
    }

    /**
     * Rebuilds the row list tied to identifier, republishes tabs and re-attaches the adapter on
     * the current tab. The status identifier skips the rebuild but still republishes. The
     * animation stops only when the result belongs to the visible tab and nothing else for that
     * tab is loading.
     */
    private void refreshList(String identifier) {
        boolean stopAnimation = false;

        if (!identifier.equals(statusId)) {
            if (identifier.equals(placesId)) {
                refreshPlaces();
                if (tabPosition == TAB_PLACES && !placesLoading) {
                    stopAnimation = true;
                }
            } else if (identifier.equals(firstHeaderString)) {
                refreshPeople();
                if (tabPosition == TAB_PEOPLE && !firstDegreeLoading && !secondDegreeLoading && !secondDegreeExtraLoading) {
                    stopAnimation = true;
                }
            } else if (identifier.equals(secondHeaderString)) {
                refreshPeople();
                if (tabPosition == TAB_PEOPLE && !firstDegreeLoading && !secondDegreeLoading && !secondDegreeExtraLoading) {
                    stopAnimation = true;
                }
            } else if (identifier.equals(secondHeaderString + "+")) {
                // Paged results are appended instead of rebuilt; addExtraUsers re-attaches the
                // adapter itself while keeping the scroll position, so the code below is skipped.
                addExtraUsers();
                return;
            } else if (identifier.equals(friendsHeaderString)) {
                refreshFriends();
                if (tabPosition == TAB_FRIENDS && !friendsLoading) {
                    stopAnimation = true;
                }
            }
        }

        homepageAdapter.setList(tabs);
        // Re-attaching the adapter makes the pager recreate its pages from the refilled lists.
        viewPager.setAdapter(homepageAdapter);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(tabPosition);

        if (stopAnimation) {
            stopRefreshAnimation();
        }
    }

    /**
     * Rebuilds all three tabs at once from held data, including distance suffixes on people
     * headers. Places headers here use the raw venue type uppercased, and no error row is added.
     * It finishes by reinitialising tabs and stopping the animation.
     */
    private void refreshView() {
        Ln.d("HomepageActivity Refreshing view");
        nearbyList.clear();
        placesList.clear();
        friendsList.clear();

        Status status = new Status();
        status.setPicUrl(preferencesHelper.getPhotoURL());
        status.setStatus(preferencesHelper.getStatus());
        StatusObject statusObject = helper.provideStatusObject();
        statusObject.setModel(status);
        nearbyList.add(statusObject);

        if (!firstDegree.isEmpty()) {
            HeaderObject header = helper.provideHeaderObject();
            // Header text is the formatted count uppercased, a space, then headerSuffix formatted
            // with bestDistance1 converted by metricSystemConversionHelper.
            header.setModel(String.format(firstHeaderString, firstDegree.size()).toUpperCase() + " " + String.format(headerSuffix, metricSystemConversionHelper.fromMeters((float) bestDistance1)));
            nearbyList.add(header);
            for (User nearbyPerson : firstDegree) {
                UserObject object = helper.provideUserObject();
                object.setModel(nearbyPerson);
                nearbyList.add(object);
            }
        }
        if (!secondDegree.isEmpty()) {
            HeaderObject header = helper.provideHeaderObject();
            header.setModel(String.format(secondHeaderString, futureFriendsCount).toUpperCase() + " " + String.format(headerSuffix, metricSystemConversionHelper.fromMeters((float) bestDistance2)));
            nearbyList.add(header);
            for (User nearbyPerson : secondDegree) {
                UserObject object = helper.provideUserObject();
                object.setModel(nearbyPerson);
                nearbyList.add(object);
            }
        }

        if (venueTypes != null) {
            for (VenueType venueType : venueTypes) {
                HeaderObject header = helper.provideHeaderObject();
                header.setModel(venueType.getType().toUpperCase());
                placesList.add(header);
                List<Venue> venueList = venueType.getVenues();
                for (Venue venue : venueList) {
                    VenueObject object = helper.provideVenueObject();
                    object.setModel(venue);
                    placesList.add(object);
                    ListObject borderObject = helper.provideVenueBorderObject();
                    placesList.add(borderObject);
                }
            }
        }
        friendsList.add(helper.provideInviteFriendsObject());

        HeaderObject header = helper.provideHeaderObject();
        header.setModel(friendsHeaderString.toUpperCase());
        friendsList.add(header);
        if (friends.isEmpty()) {
            Ln.d("Pulling friends from cache");
            if (friendsCache.get(FRIENDS_CACHE_HASH) != null) {
                friends.addAll(friendsCache.get(FRIENDS_CACHE_HASH));
            }
        }
        if (!friends.isEmpty()) {
            for (User friend : friends) {
                FriendObject friendObject = helper.provideFriendsObject();
                friendObject.setModel(friend);
                friendsList.add(friendObject);
            }
        }

        Ln.d("# Nearby Items: " + nearbyList.size());
        Ln.d("# Places Items: " + placesList.size());
        Ln.d("# Friends Items: " + friendsList.size());

        initTabs();
        stopRefreshAnimation();
    }

    /**
     * Swaps row 0, assumed to be the status row, when the stored status differs from the shown
     * one. A ClassCastException or null status lands in the catch and leaves the list unchanged.
     */
    private void refreshStatus() {
        if (!nearbyList.isEmpty()) {
            try {
                Status currentStatus = (Status) nearbyList.get(0).getModel();
                String oldStatus = currentStatus.getStatus();

                if (oldStatus.equals(preferencesHelper.getStatus())) {
                    Ln.d("Not a new status");
                    return;
                }
            } catch (Exception e) {
                Ln.d(e);
                return;
            }

            Ln.d("Updating Status");
            // The people tab is replaced at index 0 with the same list object, and the adapter is
            // re-attached so the new status row is drawn.
            nearbyList.remove(0);
            Status localStatus = new Status();
            localStatus.setPicUrl(preferencesHelper.getPhotoURL());
            localStatus.setStatus(preferencesHelper.getStatus());
            StatusObject statusObject = helper.provideStatusObject();
            statusObject.setModel(localStatus);
            nearbyList.add(0, statusObject);
            if (!tabs.isEmpty()) {
                tabs.remove(0);
            }
            tabs.add(0, nearbyList);

            homepageAdapter.notifyDataSetChanged();
            viewPager.setAdapter(homepageAdapter);
            viewPager.setCurrentItem(tabPosition);
        }
    }

    /**
     * Appends the newest page of second-degree users to the end of nearbyList and updates the
     * second-degree header with the new count and farthest distance. It then re-attaches the
     * adapter without losing the user's place in the list.
     */
    private void addExtraUsers() {
        if (secondDegreeExtra.size() > 0) {
            for (User nearbyPerson : secondDegreeExtra) {
                UserObject object = helper.provideUserObject();
                object.setModel(nearbyPerson);
                nearbyList.add(object);
            }
        }
        if (futureFriendsHeader != null && metricSystemConversionHelper != null) {
            futureFriendsHeader.setModel(String.format(secondHeaderString, futureFriendsCount).toUpperCase() + " " + String.format(headerSuffix, metricSystemConversionHelper.fromMeters((float) bestDistance2)));
        }

        // Scrolls the current people page to the bottom and records that offset, since
        // re-attaching the adapter recreates the page view.
        final ObservableScrollView scrollView = (ObservableScrollView) viewPager.getChildAt(0);
        scrollView.fullScroll(View.FOCUS_DOWN);
        final int scroll = scrollView.getScrollY();

        if (!tabs.isEmpty()) {
            tabs.remove(0);
        }
        tabs.add(0, nearbyList);

        homepageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(homepageAdapter);
        viewPager.setCurrentItem(tabPosition);

        // The new page has not been laid out yet, so the saved offset is applied in a posted
        // runnable that runs after layout.
        final ObservableScrollView newScrollView = (ObservableScrollView) viewPager.getChildAt(0);
        newScrollView.post(new Runnable() {
            @Override
            public void run() {
                newScrollView.scrollTo(0, scroll);
            }
        });

        // Clearing the flag lets the next MAXSCROLL request another page.
        secondDegreeExtraLoading = false;
        stopRefreshAnimation();
    }

    /**
     * Cancels each running task, drops its reference and clears its loading flag. It also
     * unregisters the battery-level receiver, which stays off until onStart registers it again.
     */
    private void cancelTasks() {
        if (firstDegreeTask != null) {
            firstDegreeTask.cancel(true);
        }
        firstDegreeTask = null;
        firstDegreeLoading = false;

        if (secondDegreeTask != null) {
            secondDegreeTask.cancel(true);
        }
        secondDegreeTask = null;
        secondDegreeLoading = false;

        if (secondDegreeExtraTask != null) {
            secondDegreeExtraTask.cancel(true);
        }
        secondDegreeExtraTask = null;
        secondDegreeExtraLoading = false;

        if (statusTask != null) {
            statusTask.cancel(true);
        }
        statusTask = null;

        if (placesTask != null) {
            placesTask.cancel(true);
        }
        placesTask = null;
        placesLoading = false;

        if (friendsTask != null) {
            friendsTask.cancel(true);
        }
        friendsTask = null;
        friendsLoading = false;

        if (asyncLocation != null) {
            asyncLocation.cancelBatteryLevelReceiver();
        }
    }

    /**
     * Starts the first-degree request (up to friendLimit) and the second-degree request (first
     * page of relevantLimit) in parallel, and records the location as an explicit pong. A 0/0 or
     * missing location shows the error dialog instead.
     */
    private void updatePeople() {
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            startRefreshAnimation();

            String url = sonarURL.getNearbyURL(location, 1, friendLimit, 0, fromFsq);
            firstDegreeTask = new AsyncGet(this, url, VenueUsers.class, firstHeaderString);
            firstDegreeTask.execute();
            firstDegreeLoading = true;

            url = sonarURL.getNearbyURL(location, 2, relevantLimit, 0, fromFsq);
            secondDegreeTask = new AsyncGet(this, url, VenueUsers.class, secondHeaderString);
            secondDegreeTask.execute();
            secondDegreeLoading = true;

            locationHelper.saveLocation(location, PongType.explicit);


        } else {
            showLocationErrorDialog();
        }
    }

    /**
     * Requests places only when Foursquare is connected; otherwise nothing is sent and
     * placesLoading is left unchanged.
     */
    private void updatePlaces() {
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            showLocationErrorDialog();
        } else if (preferencesHelper.getProviderConnected(Social.FOURSQUARE)) {
            startRefreshAnimation();

            String url = sonarURL.getPlacesURL(location.getLatitude(), location.getLongitude());
            String query = "";
            if (query.length() > 0) {
                url = sonarURL.getPlacesURL(location.getLatitude(), location.getLongitude(), query);
            }
            placesTask = new AsyncGet(this, url, VenueType[].class, placesId);
            placesTask.execute();
            placesLoading = true;
        }
    }

    private void updateFriends() {
        startRefreshAnimation();

        // Replaces any friends request still running so only the newest response fills the list.
        if (friendsTask != null) {
            friendsTask.cancel(true);
        }
        String url = sonarURL.getFriendsURL();
        friendsTask = new AsyncGet(this, url, VenueUsers.class, friendsHeaderString);
        friendsTask.execute();
        friendsLoading = true;
    }

    /**
     * Stops the animation and shows a non-cancelable dialog that only its OK button dismisses; it
     * is kept so onDestroy can dismiss it.
     */
    private void showLocationErrorDialog() {
        stopRefreshAnimation();
        locationErrorDialog = new AlertDialog.Builder(this).setMessage(R.string.location_error).setCancelable(false).setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create();

        locationErrorDialog.show();
    }

    /**
     * The add order fixes page indices: nearbyList at TAB_PEOPLE, placesList at TAB_PLACES,
     * friendsList at TAB_FRIENDS.
     */
    private void initTabs() {
        tabs.clear();
        tabs.add(nearbyList);
        tabs.add(placesList);
        tabs.add(friendsList);
        homepageAdapter.setList(tabs);
        viewPager.setAdapter(homepageAdapter);
        viewPager.setCurrentItem(tabPosition);
    }

    /**
     * Updates tab state and indicators, then moves the pager; a changed page also fires
     * tabChanger, which loads an empty tab.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == peopleText) {
                tabPosition = TAB_PEOPLE;
                peopleText.setSelected(true);
                peopleBelowView.setVisibility(View.VISIBLE);
                placesText.setSelected(false);
                placesBelowView.setVisibility(View.GONE);
                friendsText.setSelected(false);
                friendsBelowView.setVisibility(View.GONE);
            } else if (v == placesText) {
                tabPosition = TAB_PLACES;
                peopleText.setSelected(false);
                peopleBelowView.setVisibility(View.GONE);
                placesText.setSelected(true);
                placesBelowView.setVisibility(View.VISIBLE);
                friendsText.setSelected(false);
                friendsBelowView.setVisibility(View.GONE);
            } else if (v == friendsText) {
                tabPosition = TAB_FRIENDS;
                peopleText.setSelected(false);
                peopleBelowView.setVisibility(View.GONE);
                placesText.setSelected(false);
                placesBelowView.setVisibility(View.GONE);
                friendsText.setSelected(true);
                friendsBelowView.setVisibility(View.VISIBLE);
            }
            viewPager.setCurrentItem(tabPosition);
        }
    };

    /**
     * Keeps tabPosition in step with swipes and lazily loads a tab whose list is still empty.
     * People asks for a location and also calls updatePeople with the last stored location. Places
     * asks for a location only with Foursquare, and the location event then calls updatePlaces.
     * Friends needs no location, so it fetches directly.
     */
    private final ViewPager.OnPageChangeListener tabChanger = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Ln.d("PageSelected: " + position);
            tabPosition = position;
            // Any animation from the previous tab is stopped; a load started below starts it
            // again.
            stopRefreshAnimation();
            final boolean peopleSelected = position == TAB_PEOPLE;
            final boolean placesSelected = position == TAB_PLACES;
            final boolean friendsSelected = position == TAB_FRIENDS;

            if (peopleSelected && nearbyList.isEmpty()) {
                if (asyncLocation != null && isActive()) {
                    asyncLocation.getLocation(false);
                }
                updatePeople();
            } else if (placesSelected && placesList.isEmpty()) {
                //Don't try to getLocation if Foursquare is not available for this user
                if (fsqAvailable) {
                    if (asyncLocation != null && isActive()) {
                        asyncLocation.getLocation(false);
                    }
                }
            } else if (friendsSelected && friendsList.isEmpty()) {
                updateFriends();
            }

            peopleText.setSelected(peopleSelected);
            peopleBelowView.setVisibility(peopleSelected ? View.VISIBLE : View.GONE);
            placesText.setSelected(placesSelected);
            placesBelowView.setVisibility(placesSelected ? View.VISIBLE : View.GONE);
            friendsText.setSelected(friendsSelected);
            friendsBelowView.setVisibility(friendsSelected ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
