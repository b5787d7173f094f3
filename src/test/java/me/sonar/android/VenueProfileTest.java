/*
 * Exercises the venue, check-in and profile screens under Robolectric against the stub server,
 * following taps from the homepage lists through each screen they start. Before each test the seed
 * user is signed in, the server is reset, and the user's connected services are fetched from the
 * self URL into the preferences. Both location providers also report the same fresh fix. Tests
 * move between screens with TestSupport.next, wait on background loads with TestSupport.waitFor,
 * and check results both on screen and on the server through checkins. The helpers find homepage
 * rows by the model tagged on each view, build options menus as the system does, and flatten
 * visible texts into bracketed strings for comparison.
 */
package me.sonar.android;

import static me.sonar.android.TestSupport.next;
import static me.sonar.android.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.sonar.android.activity.AuthActivity;
import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.CheckinActivity;
import me.sonar.android.activity.ChickletActivity;
import me.sonar.android.activity.HomepageActivity;
import me.sonar.android.activity.ProfileActivity;
import me.sonar.android.activity.TweetActivity;
import me.sonar.android.activity.VenueActivity;
import me.sonar.android.adapter.list.ListObject;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.model.Self;
import me.sonar.android.model.Social;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.model.User;
import me.sonar.android.model.Venue;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.BackgroundTasks;
import me.sonar.android.utility.PreferencesHelper;
import me.sonar.stub.SonarServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestOperations;

/** A venue and who is there, checking in, a person's profile pages. Ann signed in at Union Square. */
@RunWith(RobolectricTestRunner.class)
public class VenueProfileTest {
    /**
     * Kept so tests can change connections and share choices before opening screens, and can read
     * the saved last check-in.
     */
    private PreferencesHelper prefs;

    @Before
    public void signIn() throws Exception {
        prefs = TestSupport.signIn("ann", "tok-ann");
        // The reset comes after signIn because signIn is what starts the server.
        TestSupport.http("POST", "stub/reset", "tok-ann", null);
        // The rest of the app's sign-in: users/self.json gives Ann's connected services.
        prefs.updatePreferences(TestSupport.get(RestOperations.class).getForObject(TestSupport.get(SonarURL.class).getSelfURL(), Self.class));
        // GPS and network are both enabled with the same fix, timestamped now, so either provider
        // the app asks gives a current location.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(p);
            l.setLatitude(37.7880);
            l.setLongitude(-122.4075);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(p, true);
            shadowOf(lm).setLastKnownLocation(p, l);
        }
    }

    /** A Places row → who is there → their cards, with message and service buttons. */
    @Test
    public void venueRowListsWhoIsThereAndPagesThroughThem() throws Exception {
        VenueActivity venue = openVenue("Blue Bottle Coffee").get();
        ListView people = (ListView) venue.findViewById(R.id.venue_list_people);
        TestSupport.waitFor(() -> people.getAdapter().getCount() > 0);
        assertEquals("Blue Bottle Coffee", text(venue, R.id.venue_name));
        assertEquals("2 people here now", text(venue, R.id.venue_herenow));
        // Position 0 holds a header whose model is its own text; people start at position 1.
        assertEquals("2 PEOPLE HERE", model(people, 0));
        assertEquals(Arrays.asList("Eve Evans", "Ben Brooks"),
                Arrays.asList(((User) model(people, 1)).getName(), ((User) model(people, 2)).getName()));

        // Position 2 is the second person, whose card is page 1 of the pager once the header is
        // left out.
        shadowOf(people).performItemClick(2);
        ProfileActivity profile = next(venue, ProfileActivity.class).get();
        assertEquals("Blue Bottle Coffee", profile.getSupportActionBar().getTitle());
        ViewPager cards = (ViewPager) profile.findViewById(R.id.profile_viewpager);
        // page finds a card by its left edge, not by child order.
        View ben = page(cards, 1);
        assertEquals("Ben Brooks", text(ben, R.id.profile_name));
        assertEquals("2 of 2", text(ben, R.id.profile_pagination));
        assertEquals("@benbrooks", text(ben, R.id.profile_tw_text));
        assertEquals(View.GONE, ben.findViewById(R.id.profile_li).getVisibility());
        assertEquals("1 of 2", text(page(cards, 0), R.id.profile_pagination));

        TextView message = (TextView) ben.findViewById(R.id.profile_button);
        assertEquals("Say hi to Ben Brooks", message.getText().toString());
        // The message button starts a chat carrying that person's id.
        message.performClick();
        Intent chat = started(profile, ChatActivity.class);
        assertEquals("ben", ((SonarChatUser) chat.getParcelableExtra("sonar_chat_user")).getSonarId());

        // The Twitter cell opens the profile screen for Twitter, keyed by the person's hash.
        ben.findViewById(R.id.profile_tw_bg).performClick();
        Intent chicklet = started(profile, ChickletActivity.class);
        assertEquals(Social.TWITTER, chicklet.getSerializableExtra("social"));
        assertEquals("p-ben", chicklet.getStringExtra("user_hash"));
    }

    /** From an empty venue, the check-in is sent with its switches and shout, then remembered. */
    @Test
    public void checkInPostsTheSwitchesAndIsRemembered() throws Exception {
        ActivityController<VenueActivity> venueScreen = openVenue("Dolores Park");
        VenueActivity venue = venueScreen.get();
        ListView people = (ListView) venue.findViewById(R.id.venue_list_people);
        // An empty venue shows the help text in place of people. Waiting for it means the load has
        // finished.
        TestSupport.waitFor(() -> venue.findViewById(R.id.venue_help).getVisibility() == View.VISIBLE);
        assertEquals("Check in to see who else is here.", text(venue, R.id.venue_help));
        assertEquals(0, people.getAdapter().getCount());

        venue.findViewById(R.id.venue_button).performClick();
        // The venue is paused and stopped, as the system does when the check-in screen covers it,
        // so that it can be restarted later.
        venueScreen.pause().stop();
        ActivityController<CheckinActivity> checkinScreen = next(venue, CheckinActivity.class);
        CheckinActivity checkin = checkinScreen.get();
        // This venue name is also 12 characters long, so 118 remain; the 6 characters of "Sunny!"
        // leave 112.
        assertEquals("118", text(checkin, R.id.checkin_count));
        ((TextView) checkin.findViewById(R.id.checkin_edit)).setText("Sunny!");
        assertEquals("112", text(checkin, R.id.checkin_count));
        ToggleButton twitter = (ToggleButton) checkin.findViewById(R.id.checkin_twitter);
        // Twitter starts on from the saved choice. The tap turns it off, which the sent check-in
        // shows as twitter false.
        assertTrue(twitter.isChecked());
        twitter.performClick();
        send(checkin);
        TestSupport.waitFor(checkin::isFinishing);
        assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
        // Index 0 is read as the check-in just sent.
        Map sent = checkins().get(0);
        assertEquals(Arrays.asList("4sq-dolores", "Sunny!", "public", true, false),
                Arrays.asList(sent.get("venue"), sent.get("shout"), sent.get("broadcast"), sent.get("facebook"), sent.get("twitter")));

        // Tears down the check-in and resumes the venue in the order that going back follows. The
        // wait below proves the venue then reloads who is there.
        checkinScreen.pause().stop().destroy();
        venueScreen.restart().start().resume();
        TestSupport.waitFor(() -> people.getAdapter().getCount() > 0);
        // The button now reads "Checked in" and is disabled, and the signed-in user is listed at
        // position 1, after the header.
        assertEquals("Checked in", text(venue, R.id.venue_button));
        assertFalse(venue.findViewById(R.id.venue_button).isEnabled());
        assertEquals("Ann Archer", ((User) model(people, 1)).getName());
    }

    /** Turning the phone while who is there is still loading: the new screen loads them. */
    @Test
    public void venueTurnedWhileLoadingStillListsWhoIsThere() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_places_text).performClick();
        View row = row(home, "Blue Bottle Coffee");
        ActivityController<VenueActivity> screen;
        // recreate runs while the monitor of the object startOnce returns is held. The first
        // screen is therefore destroyed with its load still pending, and the new instance must
        // still end up listing the people.
        synchronized (SonarServer.startOnce()) { // the server answers once the screen has turned
            row.performClick();
            screen = next(home, VenueActivity.class);
            screen.recreate();
        }
        VenueActivity venue = screen.get();
        ListView people = (ListView) venue.findViewById(R.id.venue_list_people);
        TestSupport.waitFor(() -> people.getAdapter().getCount() > 0);
        assertEquals("2 PEOPLE HERE", model(people, 0));
    }

    /** Check-in switches: an unconnected service's is hidden and not sent; the others start from the saved choice. */
    @Test
    public void checkInSwitchesFollowConnectionsAndSavedChoices() throws Exception {
        // Set before the screens open, because the check-in screen reads these when it is built.
        prefs.setProviderConnected(Social.TWITTER, false);
        prefs.setProviderShare(Social.FOURSQUARE, false);
        VenueActivity venue = openVenue("Union Square").get();
        venue.findViewById(R.id.venue_button).performClick();
        CheckinActivity checkin = next(venue, CheckinActivity.class).get();
        assertEquals(View.GONE, checkin.findViewById(R.id.checkin_twitter).getVisibility());
        assertFalse(((ToggleButton) checkin.findViewById(R.id.checkin_foursquare)).isChecked());
        assertTrue(((ToggleButton) checkin.findViewById(R.id.checkin_facebook)).isChecked());

        // "Union Square" leaves 140 - 10 - 12 = 118 characters: one more is refused.
        TextView shout = (TextView) checkin.findViewById(R.id.checkin_edit);
        // 119 characters against the 118 allowed leaves -1 on the counter.
        shout.setText(new String(new char[119]).replace('\0', 'x'));
        assertEquals("-1", text(checkin, R.id.checkin_count));
        send(checkin);
        assertEquals("Your check-in message is too long.", ShadowToast.getTextOfLatestToast());
        // A shout that is too long is refused with a toast, and the screen stays open.
        assertFalse(checkin.isFinishing());

        // A check-in the server refuses can be sent again.
        shout.setText("");
        // SonarURL is what the app's requests use, so a token the server does not know makes the
        // next check-in fail.
        TestSupport.get(SonarURL.class).setAuthToken("expired");
        // One menu is built and its item kept, so this same item's enabled state can be watched:
        // disabled while sending, enabled again when the refusal comes back.
        RoboMenuItem item = (RoboMenuItem) menu(checkin).findMenuItem("Check in");
        item.click();
        assertFalse(item.isEnabled());
        TestSupport.waitFor(item::isEnabled);
        assertEquals("Check in", item.getTitle().toString());
        TestSupport.get(SonarURL.class).setAuthToken("tok-ann");
        // send builds a fresh menu. With the right token again, this check-in goes through.
        send(checkin);
        TestSupport.waitFor(checkin::isFinishing);
        Map sent = checkins().get(0);
        // An empty shout is sent as no shout at all, and the hidden Twitter switch as false.
        // Broadcast reads "private" here, against "public" in the earlier check-in test.
        assertEquals(Arrays.asList("4sq-unionsq", null, "private", true, false),
                Arrays.asList(sent.get("venue"), sent.get("shout"), sent.get("broadcast"), sent.get("facebook"), sent.get("twitter")));
        // The saved last check-in is the venue's id.
        assertEquals("4sq-unionsq", prefs.getLastCheckIn());
    }

    /** A People row → the profile: header, one chicklet a service in step with the carousel, pong map, Twitter, menu. */
    @Test
    public void personRowOpensAChickletPerService() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // No tab is tapped here; the row is searched for across the whole window as the homepage
        // first shows it.
        View row = row(home, "Ben Brooks");
        row.performClick();
        ActivityController<ChickletActivity> screen = next(home, ChickletActivity.class);
        ChickletActivity profile = screen.get();
        assertEquals("Ben Brooks", text(profile, R.id.chicklet_name));
        assertEquals("Latte art enthusiast.", text(profile, R.id.chicklet_bio));
        ImageView icon = (ImageView) profile.findViewById(R.id.chicklet_icon);
        // The icon loads in the background. Waiting for a drawable keeps the later checks from
        // racing it.
        TestSupport.waitFor(() -> icon.getDrawable() != null);

        ViewPager pages = (ViewPager) profile.findViewById(R.id.chicklet_main);
        Gallery carousel = (Gallery) profile.findViewById(R.id.chicklet_gallery);
        // Pong, then Sonar, Facebook, Twitter, Foursquare: Ben has no LinkedIn.
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals(5, carousel.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        View pong = page(pages, 0);
        // The age is matched by a pattern because it depends on the clock.
        assertTrue(dump(pong), dump(pong).matches("\\[\\d+ minutes ago via Foursquare\\]\\[Pouring at Mint Plaza today\\]\\[at Blue Bottle Coffee\\]"));
        assertEquals(2, ((MapView) pong.findViewById(R.id.chicklet_mapview)).getChildCount());

        // Choosing in the carousel moves the pager only after posted work runs, hence the wait.
        // The other way round, after setCurrentItem, the carousel follows at once.
        carousel.setSelection(3);
        TestSupport.waitFor(() -> pages.getCurrentItem() == 3);
        View twitter = page(pages, 3);
        // The Twitter page fills from background calls, so both the follower and the tweet must be
        // there before its texts are compared.
        TestSupport.waitFor(() -> dump(twitter).contains("@dandiaz") && dump(twitter).contains("Yirgacheffe"));
        assertTrue(dump(twitter), dump(twitter).matches("\\[Follows you\\]\\[Dan Diaz\\]\\[@dandiaz\\]\\[Tweets by @benbrooks\\]"
                + "\\[Today's single origin: Yirgacheffe\\]\\[\\d+ minutes ago\\]"));
        twitter.findViewById(R.id.chicklet_cell_bg).performClick();
        Intent tweet = started(profile, TweetActivity.class);
        // The cell starts the tweet screen with text that names the follower and the person.
        assertEquals("@dandiaz meet @benbrooks on Sonar", tweet.getStringExtra("content"));

        pages.setCurrentItem(2);
        assertEquals(2, carousel.getSelectedItemPosition());
        assertEquals("[Work][Barista at Blue Bottle Coffee][Shared likes][Blue Bottle Coffee][Shared hometowns][Portland, OR]",
                dump(page(pages, 2)));

        RoboMenu menu = menu(profile);
        // The chat item is chosen through onMenuItemSelected, as the options panel does.
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_chat));
        assertEquals("ben", ((SonarChatUser) started(profile, ChatActivity.class).getParcelableExtra("sonar_chat_user")).getSonarId());
        screen.pause().stop().destroy(); // back: every page let go
        // The pong page is still held by the test; after destroy it has no children left.
        assertEquals(0, ((ViewGroup) pong).getChildCount());
    }

    /** A profile with and without each service: cards hide absent ones and sign in to unconnected ones; chicklets only for connected. */
    @Test
    public void profileShowsOnlyTheServicesItHasAndAnnConnected() throws Exception {
        VenueActivity venue = openVenue("Ferry Building Marketplace").get();
        ListView people = (ListView) venue.findViewById(R.id.venue_list_people);
        TestSupport.waitFor(() -> people.getAdapter().getCount() > 0);
        // Position 1 is the first person after the header.
        shadowOf(people).performItemClick(1);
        ActivityController<ProfileActivity> cardScreen = next(venue, ProfileActivity.class);
        View cara = page((ViewPager) cardScreen.get().findViewById(R.id.profile_viewpager), 0);
        assertEquals("Cara Chen", text(cara, R.id.profile_name));
        assertEquals(View.GONE, cara.findViewById(R.id.profile_tw).getVisibility());
        assertEquals("Software Engineer at Parcel", text(cara, R.id.profile_li_text));
        cara.findViewById(R.id.profile_li_bg).performClick();
        // LinkedIn is on the card but not connected for the signed-in user, so its cell starts
        // sign-in for LinkedIn.
        assertEquals(Social.LINKEDIN, started(cardScreen.get(), AuthActivity.class).getSerializableExtra("social"));

        cara.findViewById(R.id.profile_fb_bg).performClick();
        // Facebook is connected, so its cell opens the profile screen at the Facebook page, index
        // 2 after pong and the app's own page.
        ChickletActivity profile = next(cardScreen.get(), ChickletActivity.class).get();
        ViewPager pages = (ViewPager) profile.findViewById(R.id.chicklet_main);
        assertEquals(4, pages.getAdapter().getCount()); // pong, Sonar, Facebook, Foursquare
        assertEquals(2, pages.getCurrentItem());
        assertEquals("[Shared groups][SF Runners]", dump(page(pages, 2)));
        assertEquals("[Recent check-ins][Ferry Building Marketplace]", dump(page(pages, 3)));

        prefs.setProviderConnected(Social.LINKEDIN, true);
        // Rebuilt from the same intent so the card reads the new LinkedIn connection.
        cardScreen = Robolectric.buildActivity(ProfileActivity.class, cardScreen.getIntent()).setup();
        page((ViewPager) cardScreen.get().findViewById(R.id.profile_viewpager), 0).findViewById(R.id.profile_li_bg).performClick();
        profile = next(cardScreen.get(), ChickletActivity.class).get();
        ViewPager linkedin = (ViewPager) profile.findViewById(R.id.chicklet_main);
        // There are now five pages, with LinkedIn at index 3 between Facebook and Foursquare.
        assertEquals(5, linkedin.getAdapter().getCount());
        assertEquals(3, linkedin.getCurrentItem());
        assertEquals("[Current positions][Parcel][Software Engineer][Past positions][Mapbox][Intern]"
                + "[Education][UC Berkeley][Computer Science][Shared connections][Dan Diaz]", dump(page(linkedin, 3)));
    }

    /** From a venue: Gus is not on Sonar, so no badge; his card tweets at him, and his profile offers Tweet, not Chat. */
    @Test
    public void personNotOnSonarIsTweetedAt() throws Exception {
        // Twitter is set up and waited for here, because the tweet sent below needs it ready.
        TestSupport.get(BackgroundTasks.class).initTwitter();
        TestSupport.waitFor(() -> TestSupport.get(TwitterHelper.class).isAvailable());
        VenueActivity venue = openVenue("Union Square").get();
        ListView people = (ListView) venue.findViewById(R.id.venue_list_people);
        TestSupport.waitFor(() -> people.getAdapter().getCount() > 0);
        assertEquals("Gus Grant", ((User) model(people, 1)).getName());
        // The app-member badge on this person's row is hidden.
        assertEquals(View.GONE, people.getAdapter().getView(1, null, people).findViewById(R.id.user_sonar).getVisibility());

        shadowOf(people).performItemClick(1);
        ActivityController<ProfileActivity> cardScreen = next(venue, ProfileActivity.class);
        View gus = page((ViewPager) cardScreen.get().findViewById(R.id.profile_viewpager), 0);
        TextView message = (TextView) gus.findViewById(R.id.profile_button);
        assertEquals("Invite @gusgrant by tweet", message.getText().toString());
        message.performClick();
        TweetActivity tweet = next(cardScreen.get(), TweetActivity.class).get();
        assertEquals("@gusgrant I just saw you on Sonar!", text(tweet, R.id.tweet_edit));
        ((RoboMenuItem) menu(tweet).findMenuItem("Tweet")).click();
        TestSupport.waitFor(tweet::isFinishing);
        // Reads the timeline with the token in the header. Its first entry must be the tweet just
        // sent, whatever its numeric id.
        assertTrue(TestSupport.http("GET", "v1/twitter/timeline.json?screen_name=annarcher", "tok-ann", null)
                .matches("\\[\\{\"id\":\\d+,\"text\":\"@gusgrant I just saw you on Sonar!\".*"));

        gus.findViewById(R.id.profile_tw_bg).performClick();
        ChickletActivity profile = next(cardScreen.get(), ChickletActivity.class).get();
        RoboMenu menu = menu(profile);
        // There is no chat item for someone who is not a member. The tweet item carries the same
        // text the card used.
        assertNull(menu.findItem(R.id.menu_chat));
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_tweet));
        assertEquals("@gusgrant I just saw you on Sonar!", started(profile, TweetActivity.class).getStringExtra("content"));
    }

    // ---------------------------------------------------------------- helpers

    /** Homepage, Places tab, the venue's row. */
    private ActivityController<VenueActivity> openVenue(String name) {
        // Taps the Places tab before searching, and returns the venue screen's controller already
        // set up.
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_places_text).performClick();
        row(home, name).performClick();
        return next(home, VenueActivity.class);
    }

    /** The first Homepage row whose venue or user has this name, once loaded. */
    private static View row(Activity home, String name) {
        List<View> rows = new ArrayList<View>();
        // waitFor polls this: each pass adds any matches to the list, and the first match found is
        // returned.
        TestSupport.waitFor(() -> {
            find(home.getWindow().getDecorView(), name, rows);
            return !rows.isEmpty();
        });
        return rows.get(0);
    }

    private static void find(View v, String name, List<View> out) {
        // Only views tagged with a ListObject are considered; any other view gets a null model and
        // never matches.
        Object model = v.getTag() instanceof ListObject ? ((ListObject) v.getTag()).getModel() : null;
        // && binds tighter than ||, so a view matches either as a Venue or as a User with that
        // name.
        if (model instanceof Venue && name.equals(((Venue) model).getName())
                || model instanceof User && name.equals(((User) model).getName())) out.add(v);
        // Every descendant is searched, so matches are collected in depth-first order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), name, out);
    }


    /** The options menu as the system builds it; the check-in's own item is tapped. */
    private static RoboMenu menu(Activity a) {
        // onCreatePanelMenu fills a new RoboMenu with the activity's options, so each call builds
        // a separate menu.
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        return m;
    }

    /**
     * Builds a fresh menu and clicks the item titled "Check in".
     */
    private static void send(Activity checkin) {
        ((RoboMenuItem) menu(checkin).findMenuItem("Check in")).click();
    }

    private static Object model(ListView list, int position) {
        // In venue lists, position 0 is a header whose model is a String.
        return ((ListObject) list.getAdapter().getItem(position)).getModel();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The pager's page at a position (pages sit side by side). */
    private static View page(ViewPager pager, int position) {
        // Pages sit side by side, one pager width apart: with a width of 480, page 2 has its left
        // edge at 960. A page that has not been laid out is not found, and the test fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * pager.getWidth()) return child;
        }
        throw new AssertionError("no page " + position);
    }

    /** The visible texts of a view, in order. */
    private static String dump(View v) {
        StringBuilder b = new StringBuilder();
        // A view that is not visible is skipped, together with everything it contains.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too, so their labels appear. A view group's child texts follow in
        // child order.
        if (v instanceof TextView) b.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static List<Map> checkins() throws Exception {
        // Sends the token in the header and reads the JSON array as an array of maps.
        return Arrays.asList(new ObjectMapper().readValue(TestSupport.http("GET", "checkins", "tok-ann", null), Map[].class));
    }
}
