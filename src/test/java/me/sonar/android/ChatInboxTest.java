/*
 * Drives the chat screen and the inbox under Robolectric against the local test server and an XMPP
 * server on localhost:5222, where a second Smack connection plays Ben. Each test signs Ann in,
 * opens activities, and checks two things: what Ann's screens show, read by walking the visible
 * TextViews after a forced layout, and what Ben's packet collector receives. The fields ben and
 * toBen are set only by benOnline. Stored messages are read back through the chat content provider
 * by rows and state. The server is reset once per class, and both XMPP connections are closed
 * after every test.
 */
package me.sonar.android;

import static me.sonar.android.TestSupport.get;
import static me.sonar.android.TestSupport.http;
import static me.sonar.android.TestSupport.signIn;
import static me.sonar.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.sonar.android.activity.ChatActivity;
import me.sonar.android.activity.InboxActivity;
import me.sonar.android.connection.SonarURL;
import me.sonar.android.connection.XmppHelper;
import me.sonar.android.connection.XmppHelperImpl;
import me.sonar.android.contentprovider.ChatContentProvider;
import me.sonar.android.model.SonarChat;
import me.sonar.android.model.SonarChatUser;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Chat over XMPP and the inbox, with Prosody and Ben as a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatInboxTest {
    /**
     * Stays null unless benOnline ran, which is why disconnect checks it: the push-sound,
     * send-button, thread-id and retry tests never bring Ben online.
     */
    private XMPPConnection ben;
    /**
     * Collects only chat-type messages that reach Ben's connection; it is created after login, so
     * it never holds anything sent earlier.
     */
    private PacketCollector toBen;

    /**
     * Runs once for the whole class, not before each test, so server-side state left by one test
     * is still there in the next.
     */
    @BeforeClass
    public static void resetServer() throws Exception {
        TestSupport.startServer();
        http("POST", "stub/reset", null, null);
    }

    @After
    public void disconnect() {
        // The app's XmppHelper is disconnected even when Ben never connected, so no login from one
        // test is still running in the next.
        if (ben != null) ben.disconnect();
        get(XmppHelper.class).disconnect();
    }

    /** Ann sends Ben a message from the chat screen, Ben gets it and answers, Ann sees the answer. */
    @Test
    public void chatSendsAndReceives() throws Exception {
        signIn("ann", "tok-ann");
        benOnline();
        ChatActivity chat = openChatWithBen();
        assertTrue(texts(chat).contains("Ben's summary"));
        waitForLogin();
        // Counts change notifications on the exact chat URI; with notifyForDescendants false,
        // changes on child URIs do not count.
        AtomicInteger changes = new AtomicInteger();
        // A null Handler makes onChange run on whichever thread sends the notification, so the
        // counter is atomic.
        app().getContentResolver().registerContentObserver(ChatContentProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });

        send(chat, "Hello Ben");
        // Once a message is in the thread, the partner summary shown on an empty chat is gone from
        // the screen.
        assertFalse(texts(chat).contains("Ben's summary"));
        final Message got = benGets();
        assertEquals("Hello Ben", got.getBody());
        // parseName keeps the part of the JID before '@', so the full sender address is not
        // compared.
        assertEquals("ann", StringUtils.parseName(got.getFrom()));
        // The same thread id that generateThreadId gives for the two users, as threadIdOfTwoUsers
        // checks.
        assertEquals("v1:ann:ben", got.getThread());
        // The stored chat's unique id is the packet id sent to Ben, so the row can be found by it
        // once the delivery receipt is processed.
        waitFor(() -> state(got.getPacketID()) == ChatHelper.STATE_DELIVERED);
        assertTrue("the delivery update is announced", changes.get() > 0);

        benSays("Hi Ann", got.getThread());
        waitFor(() -> texts(chat).contains("Hi Ann"));
        // texts keeps layout order, so Ann's message sits above Ben's reply.
        assertTrue(texts(chat).indexOf("Hello Ben") < texts(chat).indexOf("Hi Ann"));
    }

    /** Push sound and vibration are off while the chat shows, and on again once it is left. */
    @Test
    public void pushIsQuietOnlyWhileTheChatShows() {
        signIn("ann", "tok-ann");
        // setup takes the activity through create, start and resume, which is the point where push
        // sound is turned off.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatWithBen()).setup();
        SharedPreferences push = app().getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
        // The defaults are true, so a missing key counts as on; the assertion passes only when
        // both keys are stored false.
        assertFalse(push.getBoolean("sound_enabled", true) || push.getBoolean("vibrate_enabled", true));
        chat.pause().stop();
        // Here the defaults are false, so both keys must really be stored true after the stop.
        assertTrue(push.getBoolean("sound_enabled", false) && push.getBoolean("vibrate_enabled", false));
        chat.start().resume();
        assertFalse(push.getBoolean("sound_enabled", true) || push.getBoolean("vibrate_enabled", true));
    }

    /** Spaces typed into the empty field leave Send off; a letter after them turns it on. */
    @Test
    public void spacesAloneLeaveSendOff() {
        signIn("ann", "tok-ann");
        ChatActivity chat = openChatWithBen();
        EditText edit = (EditText) chat.findViewById(R.id.chat_edit);
        // The button is checked after every single space, so text that is only whitespace is never
        // treated as sendable.
        for (int i = 0; i < 3; i++) {
            edit.append(" ");
            assertFalse(chat.findViewById(R.id.chat_send).isEnabled());
        }
        edit.append("a");
        assertTrue(chat.findViewById(R.id.chat_send).isEnabled());
    }

    /** A message arriving while the inbox is open, stored threads newest first, the activity from the server. */
    @Test
    public void inboxShowsThreadsAndActivity() throws Exception {
        signIn("ann", "tok-ann");
        long now = System.currentTimeMillis();
        // Two delivered messages, Cara's a minute old and Ben's 50 seconds old, each in its own
        // thread.
        store(new SonarChat(true, ChatHelper.STATE_DELIVERED, "c1", "cara", "Lunch tomorrow?", now - 60000, "Cara Chen", null, "v1:ann:cara"));
        store(new SonarChat(true, ChatHelper.STATE_DELIVERED, "b1", "ben", "Coffee?", now - 50000, "Ben Brooks", null, "v1:ann:ben"));
        benOnline();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        waitForLogin();
        assertTrue(texts(inbox).contains("Lunch tomorrow?"));

        benSays("See you at Blue Bottle", "v1:ann:ben");
        // Two stored rows plus Ben's incoming message: three rows show the arrival was stored
        // while the inbox was open.
        waitFor(() -> rows().size() == 3);

        inbox.findViewById(R.id.tab_activity_text).performClick();
        waitFor(() -> texts(inbox).contains("Eve Evans checked in at Blue Bottle Coffee"));
        List<String> shown = texts(inbox);
        assertTrue(shown.indexOf("Eve Evans checked in at Blue Bottle Coffee") < shown.indexOf("Dan Diaz is nearby. You both know Ben and Cara."));
        String stored = http("GET", "v1/notifications?group=activities&auth_token=tok-ann", null, null);
        // Opening the activity tab marks every activity notification on the server as viewed, so
        // no false entry is left.
        assertTrue(stored.contains("\"viewed\":true"));
        assertFalse(stored.contains("\"viewed\":false"));

        inbox.findViewById(R.id.tab_message_text).performClick();
        waitFor(() -> texts(inbox).contains("See you at Blue Bottle"));
        shown = texts(inbox);
        // A thread shows only its newest message, so Ben's new one replaces "Coffee?", and his
        // thread now sorts above Cara's.
        assertFalse(shown.contains("Coffee?"));
        assertTrue(shown.indexOf("Ben Brooks") < shown.indexOf("Cara Chen"));

        // The message text itself has no click listener; parentRow climbs to the clickable row
        // that holds it.
        parentRow(inbox, "See you at Blue Bottle").performClick();
        Intent started = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ben", ((SonarChatUser) started.getParcelableExtra("sonar_chat_user")).getSonarId());
    }

    /** Both people's apps put their messages in the same thread, whoever writes first. */
    @Test
    public void threadIdOfTwoUsers() {
        // Arguments are given in both orders and must give the same id.
        assertEquals("v1:ann:ben", ChatHelper.generateThreadId("ann", "ben"));
        assertEquals("v1:ann:ben", ChatHelper.generateThreadId("ben", "ann"));
    }

    /** Unsent chats go out when the connection is back: a failed one at login, one written offline on the reconnection alarm. */
    @Test
    public void unsentMessagesGoOutOnReconnect() throws Exception {
        signIn("ann", "tok-ann");
        // A message that failed a minute earlier; it must go out again once Ann logs in, without
        // being sent by hand.
        store(new SonarChat(true, ChatHelper.STATE_FAILED, "f0", "ben", "Did you get this?", System.currentTimeMillis() - 60000, "Ben Brooks", null, "v1:ann:ben"));
        benOnline();
        ChatActivity chat = openChatWithBen();
        XmppHelper xmpp = waitForLogin();
        assertEquals("Did you get this?", benGets().getBody());
        waitFor(() -> state("f0") == ChatHelper.STATE_DELIVERED);

        // Closing the socket directly gives the app a lost connection, not an orderly logout.
        dropNetwork(xmpp);
        waitFor(() -> xmpp.getConnectionListener().getConnectionState() == XmppHelper.XmppConnectionState.Disconnected);
        send(chat, "Are you there?");
        // Rows come back oldest first, so after f0 the message written offline is at index 1.
        waitFor(() -> rows().size() == 2);
        final SonarChat offline = rows().get(1);
        assertEquals(ChatHelper.STATE_PENDING, offline.getState());
        // pollResult returns at once with null when nothing is queued: nothing reached Ben while
        // Ann was offline.
        assertNull(toBen.pollResult());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Takes the next scheduled alarm as the reconnection alarm and fires it by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> state(offline.getUniqueId()) == ChatHelper.STATE_DELIVERED);
        assertEquals("Are you there?", benGets().getBody());
    }

    /** A send that keeps failing on a live connection is given up after the sixth try and stored as failed. */
    @Test
    public void tooManyAttemptsMarksChatFailed() {
        signIn("ann", "tok-ann");
        final AtomicInteger tries = new AtomicInteger();
        // Always claims to be connected and authenticated, yet every send fails, so only the retry
        // limit can end the attempts; tries counts them.
        XmppHelperImpl failing = new XmppHelperImpl(app(), get(PreferencesHelper.class), get(SonarURL.class)) {
            @Override
            public boolean isAvailableAndAuthed() {
                return true;
            }

            @Override
            public boolean sendChatCommand(SonarChat sonarChat) {
                tries.incrementAndGet();
                return false;
            }
        };
        SonarChat chat = new SonarChat(true, ChatHelper.STATE_PENDING, "f1", "ben", "Hello?", System.currentTimeMillis(), "Ben Brooks", null, "v1:ann:ben");
        store(chat);
        // Queuing makes the first attempt without any connect call.
        failing.queueNewOutgoingChat(chat);
        // For n from 1 to 5: wait for the n-th try, check the chat is still pending, then connect
        // to trigger try n+1. The fifth connect gives try 6, after which the chat is stored as
        // failed.
        for (int i = 1; i < 6; i++) {
            final int n = i;
            waitFor(() -> tries.get() == n);
            assertEquals(ChatHelper.STATE_PENDING, state("f1"));
            failing.connect();
        }
        waitFor(() -> state("f1") == ChatHelper.STATE_FAILED);
        assertEquals(6, tries.get());
    }

    // ---------------------------------------------------------------- helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ChatActivity openChatWithBen() {
        return Robolectric.buildActivity(ChatActivity.class, chatWithBen()).setup().get();
    }

    /**
     * The extra names the chat partner; the picture URL points at the local test server.
     */
    private static Intent chatWithBen() {
        return new Intent(app(), ChatActivity.class)
                .putExtra("sonar_chat_user", new SonarChatUser("ben", "Ben Brooks", "http://127.0.0.1:8089/pictures/ben.png", "Ben's summary"));
    }

    /**
     * Returns the injected helper once logged in, so callers such as
     * unsentMessagesGoOutOnReconnect can reach its connection.
     */
    private static XmppHelper waitForLogin() {
        XmppHelper xmpp = get(XmppHelper.class);
        waitFor(() -> xmpp.getXmppLoginState() == XmppHelper.XmppLoginState.LOGGED_IN);
        return xmpp;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edit)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
    }

    private void benOnline() throws Exception {
        // A plaintext connection to localhost; reconnection is off, so Ben stays disconnected
        // after the @After hook.
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        ben = new XMPPConnection(config);
        ben.connect();
        // The resource name only tells this session apart from others by Ben.
        ben.login("ben", "tok-ben", "ChatInboxTest");
        toBen = ben.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
    }

    private Message benGets() {
        // Blocks for up to 20 seconds; a timeout gives null, which fails with the message below.
        Message message = (Message) toBen.nextResult(20000);
        assertNotNull("Ben got no message", message);
        return message;
    }

    /** Ben answers as the app would: in the thread, with his name and picture. */
    private void benSays(String text, String thread) {
        // Addressed to Ann's bare JID, so the server routes it to her connected resource.
        Message message = new Message("ann@localhost", Message.Type.chat);
        message.setBody(text);
        message.setThread(thread);
        // The app reads these properties for the sender's display name and picture.
        message.setProperty(XmppHelperImpl.PROPERTY_NAME, "Ben Brooks");
        message.setProperty(XmppHelperImpl.PROPERTY_PICTURE_URL, "http://127.0.0.1:8089/pictures/ben.png");
        ben.sendPacket(message);
    }

    /** The network goes away under the app's connection: its socket is closed. */
    private static void dropNetwork(XmppHelper xmpp) throws Exception {
        // Reaches the private connection and socket fields by reflection, because neither class
        // exposes the socket.
        Field connection = XmppHelperImpl.class.getDeclaredField("connection");
        connection.setAccessible(true);
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(connection.get(xmpp))).close();
    }

    private static void store(SonarChat chat) {
        ChatHelper.updateChat(app(), chat);
    }

    /** The stored messages, as the app reads them. */
    private static List<SonarChat> rows() {
        // Sorted by timestamp ascending, so list indexes follow the time the messages were
        // written.
        Cursor cursor = app().getContentResolver().query(ChatContentProvider.CONTENT_URI, null, null, null, "timestamp asc");
        List<SonarChat> out = new ArrayList<SonarChat>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) out.add(ChatContentProvider.rowToChat(cursor));
        cursor.close();
        return out;
    }

    /** The delivery state of the stored message with that id, -1 when there is none. */
    private static int state(String id) {
        // -1 stands for "not stored yet"; a waitFor comparing with a real state keeps polling
        // until the row exists.
        for (SonarChat chat : rows()) if (chat.getUniqueId().equals(id)) return chat.getState();
        return -1;
    }

    /** The texts on screen, in layout order, after a layout pass. */
    private static List<String> texts(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x1600 layout pass makes list views create their rows before the texts are
        // read.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View parentRow(android.app.Activity activity, String text) {
        View view = TestSupport.findText(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }
}
