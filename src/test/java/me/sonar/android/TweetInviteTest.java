/*
 * Drives the tweet and invite screens under Robolectric against the stub server, then checks both
 * what the screens show and what the server recorded. Before each test the server is reset, the
 * seed user is signed in with Twitter credentials stored in the preferences, and an in-memory
 * contacts provider is registered under the contacts authority. After each test that provider's
 * database is closed. Tweet tests reach the tweet screen through the settings share button and
 * read the server's timeline. Invite tests seed contact rows with addContact, wait for the list to
 * fill, then poll the server's invite list after sending.
 */
package me.sonar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.sonar.android.activity.InviteActivity;
import me.sonar.android.activity.SettingsActivity;
import me.sonar.android.activity.TweetActivity;
import me.sonar.android.model.Social;
import me.sonar.android.social.TwitterHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Tweets and invites to phone contacts, against the server stand-in and its Twitter API. */
@RunWith(RobolectricTestRunner.class)
public class TweetInviteTest {
    private Contacts contacts;

    @Before
    public void signIn() throws Exception {
        TestSupport.startServer();
        // Clears the server state earlier tests left behind, so the counts seen here come from
        // this test. The server has to be up first, which is why startServer runs before it.
        TestSupport.http("POST", "stub/reset", null, null);
        PreferencesHelper prefs = TestSupport.signIn("ann", "tok-ann");
        // Stored as the Twitter sign-in stores them; TwitterHelper is set up from these.
        prefs.setProviderConnected(Social.TWITTER, true);
        prefs.setProviderToken(Social.TWITTER, "tw-ann-token");
        prefs.setProviderSecret(Social.TWITTER, "tw-ann-secret");
        // Registers the provider under ContactsContract.AUTHORITY, so inserts and queries on
        // Data.CONTENT_URI, from this test and from the app, land in its SQLite table.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void closeContacts() {
        // Closes the in-memory database, which discards this test's contacts.
        contacts.shutdown();
    }

    // ------------------------------------------------------------------ tweet

    @Test
    public void tweetFromSettingsShareIsPostedAndClosesTheScreen() throws Exception {
        TweetActivity tweet = openTweetFromSettings();
        assertEquals("Share Sonar", tweet.getSupportActionBar().getTitle());
        assertEquals("I use Sonar to meet people nearby.", text(tweet.findViewById(R.id.tweet_edit)));
        // The counter shows the characters left: 140 less the 34 characters of the default text
        // gives 106.
        assertEquals("106", text(tweet.findViewById(R.id.tweet_count)));

        // performClick returns true only when a click listener handled the tap, so this also
        // proves the button is wired.
        assertTrue(actionItem(tweet, "Tweet").performClick());
        // The send runs in the background. Waiting on the toast keeps running the main looper
        // until the result is shown.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Tweet sent", ShadowToast.getTextOfLatestToast());
        assertTrue(tweet.isFinishing());
        // Reads the stub's timeline for the Twitter account tied to the stored credentials and
        // expects the tweet just sent at index 0.
        List<Map> timeline = http("GET", "v1/twitter/timeline.json?screen_name=annarcher&auth_token=tok-ann");
        assertEquals("I use Sonar to meet people nearby.", timeline.get(0).get("text"));
    }

    @Test
    public void emptyTweetFailsAndKeepsTheScreen() throws Exception {
        TweetActivity tweet = openTweetFromSettings();
        // Counted before sending so that the end of the test can prove nothing was added.
        int before = http("GET", "v1/twitter/timeline.json?screen_name=annarcher&auth_token=tok-ann").size();
        ((TextView) tweet.findViewById(R.id.tweet_edit)).setText("");
        // An empty text leaves the whole 140.
        assertEquals("140", text(tweet.findViewById(R.id.tweet_count)));

        View send = actionItem(tweet, "Tweet");
        send.performClick();
        // A fresh lookup shows the button disabled while the send is under way.
        assertFalse(actionItem(tweet, "Tweet").isEnabled());
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("The tweet could not be sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(tweet.isFinishing());
        // The button is enabled again once the failure is shown, so the user can try again.
        assertTrue(actionItem(tweet, "Tweet").isEnabled());
        assertEquals(before, http("GET", "v1/twitter/timeline.json?screen_name=annarcher&auth_token=tok-ann").size());
    }

    /**
     * Waits for TwitterHelper to be available before the settings screen is built, then expects
     * the share row to be visible. The tweet screen is built straight from the intent that
     * settings started, without the looper idle that TestSupport.next adds.
     */
    private TweetActivity openTweetFromSettings() {
        final TwitterHelper twitter = TestSupport.get(TwitterHelper.class);
        TestSupport.waitFor(() -> twitter.isAvailable());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View share = settings.findViewById(R.id.settings_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        return Robolectric.buildActivity(TweetActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    // ------------------------------------------------------------------ invite

    @Test
    public void pickedContactIsInvitedOnTheServerAndShowsAsInvited() throws Exception {
        // The first contact has a mobile number and a work e-mail; the second has only a home
        // e-mail. Sorted by name, the second contact comes first in the list.
        addContact(1, "Carl Cole", "Carl", "Cole", Phone.CONTENT_ITEM_TYPE, "+1 415 555 0101", Phone.TYPE_MOBILE,
                Email.CONTENT_ITEM_TYPE, "carl@work.example", Email.TYPE_WORK);
        addContact(2, "Ben Brooks", "Ben", "Brooks", Email.CONTENT_ITEM_TYPE, "ben@example.org", Email.TYPE_HOME);
        InviteActivity invite = openInvite(2);
        ListView list = (ListView) invite.findViewById(R.id.invite_list_contacts);

        // Sorted by name; each shows its one medium, a number before an e-mail.
        assertRow(list, 0, "Ben Brooks", "ben@example.org", "Invite");
        assertRow(list, 1, "Carl Cole", "+1 415 555 0101", "Invite");

        // Taps position 1 with id 1 on a freshly drawn row. The check seen on the next freshly
        // drawn row must therefore be held by the adapter, not by the view.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.invitecontact_check).getVisibility());
        // The title counts the checked contacts, so the exact title "Send (1)" is found only when
        // one contact is picked.
        actionItem(invite, "Send (1)").performClick();

        // The invite is sent in the background. This polls the server until it holds one invite,
        // then returns the list.
        List<Map> invites = waitForInvites(1);
        Map carl = invites.get(0);
        assertEquals("Carl", carl.get("firstName"));
        assertEquals("Cole", carl.get("lastName"));
        // The server receives the contact's full details, the number with its type given as
        // "mobile", not just the medium shown in the row.
        assertEquals("+1 415 555 0101", ((Map) ((List) carl.get("phones")).get(0)).get("value"));
        assertEquals("mobile", ((Map) ((List) carl.get("phones")).get(0)).get("type"));
        assertEquals("carl@work.example", ((Map) ((List) carl.get("emails")).get(0)).get("value"));
        // The invited contact's row now reads "Invited", while the other row is unchanged.
        assertRow(list, 1, "Carl Cole", "+1 415 555 0101", "Invited");
        assertRow(list, 0, "Ben Brooks", "ben@example.org", "Invite");
        // After sending, the title drops back to plain "Send".
        assertNotNull(actionItem(invite, "Send"));
    }

    @Test
    public void contactWithNoEmailOrNumberIsLeftOutAndOneWithNoNameShowsItsNumber() throws Exception {
        // Has a name but no data rows, so it must not be listed.
        addContact(1, "Nora Null", "Nora", "Null");
        // With display, given and family name all null, no name row is written; only the phone row
        // is inserted.
        addContact(2, null, null, null, Phone.CONTENT_ITEM_TYPE, "+1 415 555 0199", Phone.TYPE_OTHER);
        addContact(3, "Ben Brooks", "Ben", "Brooks", Email.CONTENT_ITEM_TYPE, "ben@example.org", Email.TYPE_HOME);
        InviteActivity invite = openInvite(2);
        ListView list = (ListView) invite.findViewById(R.id.invite_list_contacts);

        // Three contacts are seeded and two are listed: the one with no number or e-mail is left
        // out.
        assertEquals(2, list.getAdapter().getCount());
        // The unnamed contact shows its number both as name and as medium, and here it comes
        // before the named one.
        assertRow(list, 0, "+1 415 555 0199", "+1 415 555 0199", "Invite");
        assertRow(list, 1, "Ben Brooks", "ben@example.org", "Invite");
    }

    @Test
    public void inviteAllSendsEveryContact() throws Exception {
        addContact(1, "Carl Cole", "Carl", "Cole", Phone.CONTENT_ITEM_TYPE, "+1 415 555 0101", Phone.TYPE_HOME);
        addContact(2, "Ben Brooks", "Ben", "Brooks", Email.CONTENT_ITEM_TYPE, "ben@example.org", Email.TYPE_HOME);
        addContact(3, "Ava Adams", "Ava", "Adams", Phone.CONTENT_ITEM_TYPE, "+1 415 555 0103", Phone.TYPE_WORK);
        InviteActivity invite = openInvite(3);
        ListView list = (ListView) invite.findViewById(R.id.invite_list_contacts);

        // The invite-all row checks every contact at once.
        invite.findViewById(R.id.inviteall_layout).performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.invitecontact_check).getVisibility());
        }
        // The title "Send (3)" confirms that all three contacts are counted.
        actionItem(invite, "Send (3)").performClick();

        List<Map> invites = waitForInvites(3);
        List<Object> names = new ArrayList<Object>();
        for (Map i : invites) names.add(i.get("firstName"));
        // The server's list comes back in first-name order, although the contacts were added in
        // another order.
        assertEquals("[Ava, Ben, Carl]", names.toString());
        assertEquals(true, invites.get(1).get("member"));
        for (int i = 0; i < 3; i++) {
            assertEquals("Invited", text(row(list, i).findViewById(R.id.invitecontact_text)));
            // Sent contacts lose their check marks and read "Invited".
            assertEquals(View.GONE, row(list, i).findViewById(R.id.invitecontact_check).getVisibility());
        }
    }

    /**
     * Builds the screen, then waits until the contacts, loaded in the background, give the list
     * the expected number of rows. A wrong count makes waitFor time out.
     */
    private InviteActivity openInvite(final int rows) {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        final ListView list = (ListView) invite.findViewById(R.id.invite_list_contacts);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == rows);
        return invite;
    }

    private List<Map> waitForInvites(final int count) throws Exception {
        // The token goes in the query string because the JSON helper below sends no header.
        TestSupport.waitFor(() -> http("GET", "v1/invites?auth_token=tok-ann").size() == count);
        return http("GET", "v1/invites?auth_token=tok-ann");
    }

    private static void assertRow(ListView list, int position, String name, String medium, String state) {
        View row = row(list, position);
        assertEquals(name, text(row.findViewById(R.id.invitecontact_name)));
        assertEquals(medium, text(row.findViewById(R.id.invitecontact_medium)));
        assertEquals(state, text(row.findViewById(R.id.invitecontact_text)));
    }

    /** The row as the list draws it. */
    private static View row(ListView list, int position) {
        // Has the adapter build the row anew with no view to reuse, so everything the row shows
        // comes from the adapter's state.
        return list.getAdapter().getView(position, null, list);
    }

    // ------------------------------------------------------------------ the phone's contacts

    /**
     * The device's contacts provider: its Data rows in SQLite, answering the query with the
     * caller's selection and sort order as the real one does.
     */
    public static class Contacts extends ContentProvider {
        /**
         * One in-memory database per provider instance; SQLiteDatabase.create(null) keeps nothing
         * on disk.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names are those of ContactsContract.Data. Name rows keep display, given
            // and family name in data1 to data3; phone and e-mail rows keep the value in data1 and
            // the type in data2. in_visible_group defaults to 1, so every row counts as visible.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                    + " in_visible_group INTEGER DEFAULT 1, data1, data2, data3, data15 BLOB)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored: every query reads the one data table, with the selection,
            // arguments and sort passed through to SQLite.
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row's id to the URI it was given.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public void shutdown() {
            // Called from @After, after which the database cannot be used.
            db.close();
        }

        @Override
        public String getType(Uri uri) {
            // These tests don't need these: no type is reported, and delete and update change
            // nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Adds a contact's name row (when named) and its data rows: mimetype, value, type, ... */
    private static void addContact(long id, String display, String given, String family, Object... data) {
        // A contact with no display name gets no name row at all, like a phone entry that has only
        // a number.
        if (display != null) {
            ContentValues name = dataRow(id, StructuredName.CONTENT_ITEM_TYPE);
            name.put(StructuredName.DISPLAY_NAME, display);
            name.put(StructuredName.GIVEN_NAME, given);
            name.put(StructuredName.FAMILY_NAME, family);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, name);
        }
        // The varargs come in threes (mimetype, value, type), so six values make two rows. A
        // length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 3) {
            ContentValues row = dataRow(id, (String) data[i]);
            // Phone.NUMBER and Phone.TYPE name data1 and data2, the same columns Email uses for
            // address and type, so e-mail rows are stored through them as well.
            row.put(Phone.NUMBER, (String) data[i + 1]);
            row.put(Phone.TYPE, (Integer) data[i + 2]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, row);
        }
    }

    private static ContentValues dataRow(long id, String mimetype) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, mimetype);
        return values;
    }

    // ------------------------------------------------------------------ helpers

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The action-bar button with this title, as the user taps it. */
    private static View actionItem(android.app.Activity activity, String title) {
        // Searches the whole window, action bar included, and fails the test when no item has
        // exactly this title.
        View view = find(activity.getWindow().getDecorView(), title);
        assertNotNull("no action item " + title, view);
        return view;
    }

    private static View find(View view, String title) {
        // Matches by the class's simple name and exact title. contentEquals compares against
        // whatever CharSequence the view holds.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView") && title.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first, so the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Map> http(String method, String path) throws Exception {
        // Parses the body as a JSON array into a list of maps. A body that is a JSON object would
        // fail to map to List.
        return new ObjectMapper().readValue(TestSupport.http(method, path, null, null), List.class);
    }
}
