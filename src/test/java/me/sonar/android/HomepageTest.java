/*
 * Exercises HomepageActivity for Ann at fixed coordinates against the local test server. It covers
 * the people list, from a fresh or a last-known fix, in miles or km, and its paging. It also
 * covers places, friends, the status row, and list rows that are reused. Before each test the
 * server is reset and Ann is signed in. Fixes come through Robolectric's shadow LocationManager.
 * Each check reads the visible TextViews of one pager page and compares them with assertInOrder,
 * which lets other texts sit between the expected ones. newUserNear adds server users by going
 * through the stub Foursquare sign-in and posting a location north of Ann.
 */
package me.sonar.android;

import static me.sonar.android.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.sonar.android.activity.AuthActivity;
import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.HomepageActivity;
import me.sonar.android.activity.StatusActivity;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.contentprovider.LocationContentProvider;
import me.sonar.android.model.InviteContact;
import me.sonar.android.model.Pong;
import me.sonar.android.model.Social;
import me.sonar.android.model.User;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.android.utility.SonarActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** The homepage's people, places, friends and status, for Ann at Union Square. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {
    /**
     * Ann's position for every fix, and the origin that newUserNear offsets other users from.
     */
    private static final double LAT = 37.7880, LNG = -122.4075;

    /**
     * Set on every sign-in, so a test can change settings such as units before opening the
     * homepage.
     */
    private PreferencesHelper preferences;
    private LocationManager locationManager;
    private ActivityController<HomepageActivity> controller;
    private HomepageActivity activity;

    /**
     * Runs before every test, so each one starts from a freshly reset server.
     */
    @Before
    public void signInAnn() throws Exception {
        TestSupport.startServer();
        http("POST", "stub/reset", null, null);
        signIn("ann", "tok-ann");
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Keeps the PreferencesHelper returned by the shared sign-in; the friendless test signs in
     * again as finn over Ann.
     */
    private void signIn(String sonarId, String token) {
        preferences = TestSupport.signIn(sonarId, token);
    }

    @Test
    public void peopleNearbyFromAFreshFix() {
        open();
        // No fix was known: the app asked GPS and network for one, and the device now finds it.
        shadowOf(locationManager).simulateLocation(here(LocationManager.GPS_PROVIDER));
        waitForText(R.id.status_text, "Dan Diaz");

        List<String> people = texts(page(R.id.status_text));
        assertEquals("What are you up to?", people.get(0));
        // A subsequence check: distances and other texts may sit between the names.
        assertInOrder(people, "2 FRIENDS NEARBY", "Ben Brooks", "Blue Bottle Coffee", "Cara Chen", "0.9 mi away",
                "4 PEOPLE YOU MAY KNOW", "Gus Grant", "Eve Evans", "Dan Diaz", "0.4 mi away", "Hana Hill");
        assertFalse(people.contains("Finn Fox"));

        // Exactly one explicit pong row is stored, holding the GPS fix's coordinates.
        Cursor saved = activity.getContentResolver().query(LocationContentProvider.CONTENT_URI, null, "pongtype=?", new String[] {"explicit"}, null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertEquals(LAT, saved.getDouble(saved.getColumnIndexOrThrow("latitude")), 1e-6);
        assertEquals(LNG, saved.getDouble(saved.getColumnIndexOrThrow("longitude")), 1e-6);
        saved.close();
    }

    @Test
    public void distancesInKilometresWhenTheUserChoseThem() {
        // Set before open, so the very first list is drawn in metric units.
        preferences.setUseMiles(false);
        knownFix();
        open();
        waitForText(R.id.status_text, "Dan Diaz");
        // The same people as in miles: Cara's 0.9 mi shows as 1.4 km, and Dan's 0.4 mi as 650 m.
        assertInOrder(texts(page(R.id.status_text)), "Cara Chen", "1.4 km away", "Dan Diaz", "650 m away");
    }

    @Test
    public void scrollingToTheBottomPagesOnUntilAShortPage() throws Exception {
        // With Gus, Eve, Dan and Hana, 15 people Ann may know: a first page of 10 and a last one of 5.
        for (int i = 1; i <= 11; i++) newUserNear(String.format("Near %02d", i), i);
        // Eleven new users at i × 0.001° north, plus Gus, Eve, Dan and Hana, make 15 people: a
        // page of 10, then a page of 5.
        knownFix();
        open();
        waitForText(R.id.status_text, "Near 07");
        List<String> people = texts(page(R.id.status_text));
        // Near 01 is 0.001° of latitude away, about 111 m, which shows as 365 ft.
        assertInOrder(people, "10 PEOPLE YOU MAY KNOW", "Gus Grant", "Near 01", "365 ft away", "Near 05", "Eve Evans", "Dan Diaz", "Near 07");
        assertFalse(people.contains("Near 08"));

        scrollToBottom();
        waitForText(R.id.status_text, "Near 11");
        people = texts(page(R.id.status_text));
        // Once the second page has loaded, the header shows the total and the radius it covers,
        // here Hana's 0.8 mi.
        assertInOrder(people, "15 PEOPLE YOU MAY KNOW within 0.8 mi", "Near 08", "Near 09", "Near 10", "Near 11", "Hana Hill", "0.8 mi away");
        // The second page is appended to the first without repeating its rows.
        assertEquals(1, count(people, "Near 01"));

        // The short page was the last: a newcomer is not fetched by scrolling again.
        newUserNear("Near 12", 12);
        // Scrolling after a short page must not ask for more, so Near 12 never appears. Waiting
        // for refresh to be enabled again means any load has ended.
        scrollToBottom();
        TestSupport.waitFor(() -> refreshItem().isEnabled());
        assertFalse(texts(page(R.id.status_text)).contains("Near 12"));
    }

    @Test
    public void aFailedPageLeavesThePeopleShownOnce() throws Exception {
        // 21 people Ann may know: two full pages, then a third that the server refuses.
        for (int i = 1; i <= 17; i++) newUserNear(String.format("Near %02d", i), i);
        // Seventeen new users plus the four known ones make 21: two pages of 10 and a third of 1.
        knownFix();
        open();
        waitForText(R.id.status_text, "Near 07");
        scrollToBottom();
        waitForText(R.id.status_text, "Near 16");
        // With this token the server refuses the third page request.
        TestSupport.get(SonarURL.class).setAuthToken("expired");
        scrollToBottom();
        TestSupport.waitFor(() -> refreshItem().isEnabled());
        List<String> people = texts(page(R.id.status_text));
        // The failed page adds nothing and leaves the second page's rows shown only once.
        assertEquals(1, count(people, "Near 08"));
        assertFalse(people.contains("Near 17"));
    }

    /** A list row reused for another item shows that item's details and none of the one before. */
    @Test
    public void reusedRowsShowNothingOfTheirLastItem() {
        open();
        // The helper comes from the activity's injector, as the app's own lists get it.
        SonarActivityHelper helper = RoboGuice.getInjector(activity).getInstance(SonarActivityHelper.class);
        ListView list = new ListView(activity);
        Pong pong = new Pong();
        pong.setServiceType(Social.FOURSQUARE);
        pong.setVenueName("Blue Bottle Coffee");
        // Ben has a Foursquare venue pong and a Twitter handle; Eve has neither, so her row must
        // clear what Ben's row set.
        User ben = user("Ben", pong, "benbrooks"), eve = user("Eve", null, null);

        View row = reuse(helper, list, helper.provideUserObject(), ben, helper.provideUserObject(), eve);
        // The location text shown for Ben's venue is emptied for Eve.
        assertEquals("", ((TextView) row.findViewById(R.id.user_location)).getText().toString());
        row = reuse(helper, list, helper.provideFriendsObject(), ben, helper.provideFriendsObject(), eve);
        // The Twitter view that Ben's row showed is hidden for Eve.
        assertEquals(View.GONE, row.findViewById(R.id.list_friend_twitter).getVisibility());
        // Ben's contact has an email, Eve's has none, so the medium view must be hidden when Eve's
        // row reuses Ben's.
        row = reuse(helper, list, helper.provideInviteContactObject(), new InviteContact("1", "Ben", "ben@example.com", null, null),
                helper.provideInviteContactObject(), new InviteContact("2", "Eve", null, null, null));
        assertEquals(View.GONE, row.findViewById(R.id.invitecontact_medium).getVisibility());
    }

    @Test
    public void noFixShowsTheLocationDialog() {
        // With both providers off, no fix can reach the app.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        // With location off the people list stays empty; coming back to it, the user is told.
        activity.findViewById(R.id.tab_places_text).performClick();
        // Going to places and back to the empty people tab is what brings up the dialog.
        activity.findViewById(R.id.tab_people_text).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your location could not be found.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void placesNearbyAndPopular() {
        // With Foursquare connected, the places list is shown rather than the connect button.
        preferences.setProviderConnected(Social.FOURSQUARE, true);
        knownFix();
        open();
        activity.findViewById(R.id.tab_places_text).performClick();
        waitForText(R.id.venue_name, "Dolores Park");
        List<String> places = texts(page(R.id.venue_name));
        assertInOrder(places, "Nearby", "Union Square", "Blue Bottle Coffee", "2 people here now", "Ferry Building Marketplace",
                "2.2 mi away", "Dolores Park", "Popular places", "Blue Bottle Coffee", "Ferry Building Marketplace");
        // A place in the server data that the places list must not show.
        assertFalse(places.contains("Lake Merritt"));
    }

    @Test
    public void placesOfferFoursquareWhenItIsNotConnected() {
        // Foursquare is left unconnected, so the places page holds the connect button.
        knownFix();
        open();
        activity.findViewById(R.id.tab_places_text).performClick();
        TestSupport.waitFor(() -> page(R.id.list_fs_btn) != null);
        // page finds the page through the button's id, and the click goes to the button itself.
        page(R.id.list_fs_btn).findViewById(R.id.list_fs_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Social.FOURSQUARE, started.getSerializableExtra("social"));
    }

    @Test
    public void friendsUnderTheInviteRowAndKeptForTheNextHomepage() {
        knownFix();
        open();
        activity.findViewById(R.id.tab_friends_text).performClick();
        waitForText(R.id.list_friend_name, "Cara Chen");
        List<String> friends = texts(page(R.id.list_friend_name));
        // The invite row comes first, then the header and the friends, Ben with his Twitter
        // handle.
        assertInOrder(friends, "Invite friends to Sonar", "FRIENDS ON SONAR", "Ben Brooks", "@benbrooks", "Cara Chen");
        assertFalse(friends.contains("None of your friends are on Sonar yet."));
        page(R.id.list_friend_name).findViewById(R.id.list_friend_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first homepage is fully destroyed before a second one is opened.
        controller.pause().stop().destroy();

        // The server turns the next friends request away; the new homepage shows the kept friends.
        TestSupport.get(SonarURL.class).setAuthToken("tok-nobody");
        // Friends still appear although the server refuses the request with this token, so they
        // come from data kept from the first homepage.
        open();
        activity.findViewById(R.id.tab_friends_text).performClick();
        waitForText(R.id.list_friend_name, "Cara Chen");
    }

    @Test
    public void friendlessUserIsToldNoFriendsAreOnSonar() {
        // Re-signs as finn over Ann's sign-in from setUp.
        signIn("finn", "tok-finn");
        knownFix();
        open();
        activity.findViewById(R.id.tab_friends_text).performClick();
        // Searches the whole pager, since the empty-friends message may not sit on the page that
        // holds list_friend_name.
        TestSupport.waitFor(() -> texts(activity.findViewById(R.id.homepage_viewpager)).contains("None of your friends are on Sonar yet."));
    }

    @Test
    public void statusRowPostsTheNewStatusAndShowsIt() throws Exception {
        knownFix();
        open();
        waitForText(R.id.status_text, "Dan Diaz");
        ((ViewGroup) page(R.id.status_text).findViewById(R.id.linear_layout)).getChildAt(0).performClick();
        // The status row's click starts StatusActivity; the test then runs it by hand from that
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), started.getComponent().getClassName());

        // The homepage is paused before StatusActivity is created and stopped after it, the order
        // the platform uses when one activity starts over another.
        controller.pause();
        final StatusActivity status = Robolectric.buildActivity(StatusActivity.class, started).setup().get();
        controller.stop();
        TextView edit = (TextView) status.findViewById(R.id.status_edit);
        assertEquals("What are you up to?", edit.getText().toString());
        edit.setText("Coffee at Union Square");
        // Polled, since the Update view may not exist at once after the text changes.
        TestSupport.waitFor(() -> viewWithText(status.getWindow().getDecorView(), "Update") != null);
        viewWithText(status.getWindow().getDecorView(), "Update").performClick();
        // The activity finishes once the post succeeds, and the toast confirms it.
        TestSupport.waitFor(status::isFinishing);
        assertEquals("Status updated", ShadowToast.getTextOfLatestToast());
        assertTrue(http("GET", "v1/users/ann/statuses?auth_token=tok-ann", null, null).contains("\"statusMessage\":\"Coffee at Union Square\""));

        // Coming back to the homepage shows the new status as the first text of the people page.
        controller.restart().resume();
        assertEquals("Coffee at Union Square", texts(page(R.id.status_text)).get(0));
    }

    // ---------------------------------------------------------------- helpers

    private Location here(String provider) {
        Location location = new Location(provider);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        // 10 m accuracy, stamped now, so the fix counts as fresh.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device already has a fresh network fix at Union Square. */
    private void knownFix() {
        // Only the network provider gets a last-known fix; GPS has none.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here(LocationManager.NETWORK_PROVIDER));
    }

    private void open() {
        // setup takes the activity through create, start and resume; controller is kept so tests
        // can pause, stop or destroy it later.
        controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        activity = controller.get();
    }

    /** The pager page (people, places or friends) holding a view with this id, or null. */
    private View page(int id) {
        // Each pager child is one page; null means the page holding that id has not been built
        // yet.
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.homepage_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) return pager.getChildAt(i);
        }
        return null;
    }

    /** The action bar's refresh item: disabled, its icon spinning, while the homepage loads. */
    private MenuItem refreshItem() {
        // Searches the decor view for the action menu, since the test reads the refresh item from
        // the menu view.
        return actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.menu_refresh);
    }

    private static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void waitForText(final int pageId, final String text) {
        // Fails only through waitFor's limit, while the page is missing or the text is absent.
        TestSupport.waitFor(() -> page(pageId) != null && texts(page(pageId)).contains(text));
    }

    /** The user swipes the people page up to its end, on a 480x800 screen. */
    private void scrollToBottom() {
        View screen = activity.getWindow().getDecorView();
        // A real 480x800 layout gives the page a height, so scrolling past its end reaches the
        // last row.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        page(R.id.status_text).scrollTo(0, 1000000);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        // Only invisible TextViews are dropped; unlike the helper in ChatInboxTest, children of
        // hidden groups are still read.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View viewWithText(View view, String text) {
        // Returns the first match depth-first, whatever its visibility.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        int from = 0;
        for (String e : expected) {
            // Each search starts just after the last match, so repeated texts match separate
            // entries: the two "Blue Bottle Coffee" entries in places must both be present.
            int i = texts.subList(from, texts.size()).indexOf(e);
            assertTrue("\"" + e + "\" in order in " + texts, i >= 0);
            from += i + 1;
        }
    }

    private static User user(String name, Pong pong, String handle) {
        User user = new User();
        user.setName(name);
        user.setPong(pong);
        user.setTwitterHandle(handle);
        return user;
    }

    /** The second item's row, drawn in the view that the first item's row was drawn in. */
    private static <T> View reuse(SonarActivityHelper helper, ListView list, ListObject<T> first, T a, ListObject<T> second, T b) {
        // A fresh adapter holding just the two items, so position 1 is the second item.
        SonarListAdapter adapter = helper.provideSonarListAdapter();
        first.setModel(a);
        second.setModel(b);
        adapter.add(first);
        adapter.add(second);
        // The view inflated for position 0 is passed as the convertView of position 1, as a list
        // does when it recycles a row.
        return adapter.getView(1, adapter.getView(0, null, list), list);
    }

    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) if (t.equals(text)) n++;
        return n;
    }

    /** A new user signed up on the server, placed i times ~111 m north of Union Square. */
    private static void newUserNear(String name, int i) throws Exception {
        // Redirects are not followed, so the Set-Cookie header comes from the sign-in response
        // itself.
        HttpURLConnection c = TestSupport.open("GET", "users/auth/foursquare?outcome=complete&name=" + URLEncoder.encode(name, "UTF-8"), null, null);
        c.setInstanceFollowRedirects(false);
        String cookie = c.getHeaderField("Set-Cookie");
        c.disconnect();
        // The token is the text between "auth_token=" and the first ';', so the cookie must begin
        // with that name.
        String token = cookie.substring("auth_token=".length(), cookie.indexOf(';'));
        // For i = 3 the user is posted at latitude 37.791 with Ann's longitude, about 333 m north
        // of her.
        http("POST", "v1/userlocations", null, "auth_token=" + token + "&latitude=" + (LAT + i * 0.001) + "&longitude=" + LNG);
    }
}
