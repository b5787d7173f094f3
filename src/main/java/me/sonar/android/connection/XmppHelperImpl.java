package me.sonar.android.connection;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.sonar.android.async.AsyncXmppReconnect;
import me.sonar.android.exception.TooManyAttemptsException;
import me.sonar.android.model.SonarChat;
import me.sonar.android.utility.ChatHelper;
import me.sonar.android.utility.PreferencesHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.util.Ln;

/**
 * The one chat connection of the app (a singleton: SonarModule binds XmppHelper unscoped, and every
 * screen, task and helper must reach the same connection). It logs in to the XMPP service that
 * sonar_xmpp names as the user's sonar id, with the user's auth token as password.
 *
 * Threads: connect() runs on the caller's thread (AsyncXmpp, AsyncXmppReconnect). Sending and the
 * network part of disconnect() run on one worker thread, in queue order. Incoming messages arrive on
 * Smack's listener thread and are stored through ChatHelper.
 */
@Singleton
public class XmppHelperImpl implements XmppHelper {
    public static final int PORT = 5222;
    /**
     * How often the reconnection alarm fires while a screen is started.
     */
    public static final long RECONNECT_INTERVAL = 60000L;
    public static final String ACTION_RECONNECT = "me.sonar.android.service.XmppReconnectionService.XMPP_RECONNECT";
    public static final String ACTION_DISCONNECT = "me.sonar.android.service.XmppReconnectionService.XMPP_DISCONNECT";
    /**
     * Message properties that carry the sender's name and picture to the other side.
     */
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_PICTURE_URL = "picture_url";

    private final Context context;
    private final PreferencesHelper preferencesHelper;
    private final SonarURL sonarURL;

    private final SonarConnectionListener connectionListener = new SonarConnectionListener();
    private final PacketListener incomingChatListener = new IncomingChatListener();
    /**
     * Queued commands (equal when their chats' unique ids are) with their chats, in queue order.
     */
    private final Map<XmppTrySendCommand, SonarChat> outgoingQueue = new LinkedHashMap<XmppTrySendCommand, SonarChat>();
    private final Object connectLock = new Object();
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "xmpp-send");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile SonarXmppConnection connection;
    private volatile XmppLoginState loginState = XmppLoginState.LOGGED_OUT;
    private volatile boolean loading = false;
    /**
     * Raised by each disconnect, so a login that was under way then is dropped.
     */
    private volatile int session = 0;
    private int startedScreens = 0;
    private PendingIntent alarmIntent;

    @Inject
    public XmppHelperImpl(Application application, PreferencesHelper preferencesHelper, SonarURL sonarURL) {
        this.context = application.getApplicationContext();
        this.preferencesHelper = preferencesHelper;
        this.sonarURL = sonarURL;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECONNECT);
        filter.addAction(ACTION_DISCONNECT);
        BroadcastReceiver receiver = new AlarmReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean connect() {
        synchronized (connectLock) {
            if (isAvailableAndAuthed()) {
                sendQueued();
                return true;
            }
            String sonarId = preferencesHelper.getSonarId();
            String authToken = preferencesHelper.getAuthToken();
            if (sonarId == null || authToken == null) {
                Ln.d("xmpp connect skipped: signed out");
                return false;
            }

            int mySession = session;
            loading = true;
            try {
                if (connection == null || !connection.isConnected()) {
                    String service = sonarURL.messagingURL();
                    ConnectionConfiguration config = new ConnectionConfiguration(service, PORT, service);
                    config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                    // Reconnection is the alarm's job, not Smack's.
                    config.setReconnectionAllowed(false);
                    config.setRosterLoadedAtLogin(false);
                    SonarXmppConnection newConnection = new SonarXmppConnection(config);
                    newConnection.addPacketListener(incomingChatListener, new MessageTypeFilter(Message.Type.chat));
                    newConnection.connect();
                    newConnection.addConnectionListener(connectionListener);
                    connection = newConnection;
                }
                loginState = XmppLoginState.LOGGING_IN;
                connection.login(sonarId, authToken, null);
                if (mySession != session) {
                    Ln.d("xmpp disconnected while logging in");
                    dropConnection();
                    return false;
                }
                loginState = XmppLoginState.LOGGED_IN;
                connectionListener.connectionState = XmppConnectionState.Connected;
                Ln.d("xmpp logged in as " + connection.getUser());
            } catch (Exception e) {
                Ln.d(e, "xmpp connect failed");
                loginState = XmppLoginState.LOGGED_OUT;
                connectionListener.connectionState = XmppConnectionState.Disconnected;
                // A failed login leaves a half-open stream; the next attempt starts afresh.
                dropConnection();
                return false;
            } finally {
                loading = false;
            }
        }
        // Chats that failed on an earlier connection are queued again with each login.
        ChatHelper.checkForFailedChat(context, this);
        sendQueued();
        return true;
    }

    /**
     * Forgets the queue and closes the connection; it does not wait for a connect under way, which
     * then drops its own login.
     */
    @Override
    public void disconnect() {
        Ln.d("xmpp disconnect");
        ++session;
        synchronized (outgoingQueue) {
            outgoingQueue.clear();
        }
        loginState = XmppLoginState.LOGGED_OUT;
        connectionListener.connectionState = XmppConnectionState.Disconnected;
        dropConnection();
    }

    /**
     * Forgets the current connection and closes it on the worker thread (closing writes to the
     * socket, and disconnect() may be called from the main thread).
     */
    private synchronized void dropConnection() {
        final SonarXmppConnection old = connection;
        connection = null;
        if (old != null) {
            old.removeConnectionListener(connectionListener);
            old.removePacketListener(incomingChatListener);
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        old.disconnect();
                    } catch (Exception e) {
                        Ln.d(e, "xmpp disconnect failed");
                    }
                }
            });
        }
    }

    @Override
    public void queueNewOutgoingChat(SonarChat sonarChat) {
        XmppTrySendCommand command = new XmppTrySendCommand(this, sonarChat);
        synchronized (outgoingQueue) {
            // A chat already queued keeps its command and its count of attempts.
            if (!outgoingQueue.containsKey(command)) {
                outgoingQueue.put(command, sonarChat);
            }
        }
        if (isAvailableAndAuthed()) {
            sendQueued();
        }
    }

    /**
     * Sends the queued chats in order on the worker thread. A sent chat becomes delivered in the
     * chat store; one that fails too often becomes failed and leaves the queue. Stops at the first
     * chat that cannot go out yet.
     */
    private void sendQueued() {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<XmppTrySendCommand> commands;
                synchronized (outgoingQueue) {
                    commands = new ArrayList<XmppTrySendCommand>(outgoingQueue.keySet());
                }
                for (XmppTrySendCommand command : commands) {
                    try {
                        if (!command.execute()) {
                            break;
                        }
                        finish(command, ChatHelper.STATE_DELIVERED);
                    } catch (TooManyAttemptsException e) {
                        Ln.d("giving up on chat " + command.getId());
                        finish(command, ChatHelper.STATE_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Takes the command off the queue and stores its chat with the given state. Nothing is stored
     * when the queue was cleared meanwhile (signed out).
     */
    private void finish(XmppTrySendCommand command, int state) {
        SonarChat chat;
        synchronized (outgoingQueue) {
            chat = outgoingQueue.remove(command);
        }
        if (chat != null) {
            SonarChat updated = new SonarChat(chat);
            updated.setState(state);
            ChatHelper.updateChat(context, updated);
        }
    }

    public boolean isAvailableAndAuthed() {
        SonarXmppConnection current = connection;
        return current != null && current.isConnected() && current.isAuthenticated();
    }

    /**
     * Sends one chat as a chat message to the other user's sonar id on the messaging service: body
     * is the content, thread the thread id, packet id the chat's unique id.
     */
    public boolean sendChatCommand(SonarChat sonarChat) {
        SonarXmppConnection current = connection;
        if (current == null) {
            return false;
        }
        try {
            Message message = new Message(sonarChat.getSonarId() + "@" + sonarURL.messagingURL(), Message.Type.chat);
            message.setPacketID(sonarChat.getUniqueId());
            message.setThread(sonarChat.getThreadId());
            message.setBody(sonarChat.getContent());
            if (preferencesHelper.getName() != null) {
                message.setProperty(PROPERTY_NAME, preferencesHelper.getName());
            }
            if (preferencesHelper.getPhotoURL() != null) {
                message.setProperty(PROPERTY_PICTURE_URL, preferencesHelper.getPhotoURL());
            }
            current.sendPacket(message);
            Ln.d("xmpp sent chat " + sonarChat.getUniqueId());
            return true;
        } catch (Exception e) {
            Ln.d(e, "xmpp send failed");
            return false;
        }
    }

    @Override
    public synchronized void activateReconnectionManagerAlarm(OnStartEvent event) {
        ++startedScreens;
        if (alarmIntent == null) {
            Intent intent = new Intent(ACTION_RECONNECT).setPackage(context.getPackageName());
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + RECONNECT_INTERVAL, RECONNECT_INTERVAL, alarmIntent);
            Ln.d("xmpp reconnection alarm on");
        }
    }

    @Override
    public synchronized void deactivateReconnectionManagerAlarm(OnStopEvent event) {
        if (startedScreens > 0) {
            --startedScreens;
        }
        if (startedScreens == 0) {
            cancelAlarm();
        }
    }

    private void cancelAlarm() {
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmIntent = null;
            Ln.d("xmpp reconnection alarm off");
        }
    }

    @Override
    public synchronized boolean isXmppServiceActive() {
        return startedScreens > 0;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public XmppLoginState getXmppLoginState() {
        return loginState;
    }

    @Override
    public SonarConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Runs a reconnection attempt on each alarm; the app's XMPP_DISCONNECT (sent when it
     * terminates) switches the alarm off and closes the connection.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_RECONNECT.equals(intent.getAction())) {
                new AsyncXmppReconnect(XmppHelperImpl.this).execute();
            } else if (ACTION_DISCONNECT.equals(intent.getAction())) {
                synchronized (XmppHelperImpl.this) {
                    startedScreens = 0;
                    cancelAlarm();
                }
                disconnect();
            }
        }
    }

    /**
     * Stores each incoming chat message as an incoming row of its thread. The sender is the local
     * part of the sender's address; name and picture come from the message's properties.
     */
    class IncomingChatListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (message.getBody() == null) {
                return;
            }
            String from = StringUtils.parseName(message.getFrom());
            String threadId = message.getThread();
            if (threadId == null) {
                threadId = ChatHelper.generateThreadId(preferencesHelper.getSonarId(), from);
            }
            String id = message.getPacketID() != null ? message.getPacketID() : UUID.randomUUID().toString();
            Object name = message.getProperty(PROPERTY_NAME);
            Object pictureUrl = message.getProperty(PROPERTY_PICTURE_URL);
            SonarChat chat = new SonarChat(false, ChatHelper.STATE_DELIVERED, id, from, message.getBody(),
                    System.currentTimeMillis(), name != null ? name.toString() : from,
                    pictureUrl != null ? pictureUrl.toString() : null, threadId);
            Ln.d("xmpp received " + chat);
            ChatHelper.updateChat(context, chat);
        }
    }

    /**
     * Follows the state of the connection; AsyncXmppReconnect reads it and reports its attempts
     * to it.
     */
    public class SonarConnectionListener implements ConnectionListener {
        volatile XmppConnectionState connectionState = XmppConnectionState.Disconnected;

        public XmppConnectionState getConnectionState() {
            return connectionState;
        }

        @Override
        public void connectionClosed() {
            Ln.d("xmpp connection closed");
            connectionState = XmppConnectionState.Disconnected;
            loginState = XmppLoginState.LOGGED_OUT;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Ln.d(e, "xmpp connection closed on error");
            connectionState = XmppConnectionState.Disconnected;
            loginState = XmppLoginState.LOGGED_OUT;
        }

        @Override
        public void reconnectingIn(int seconds) {
            Ln.d("xmpp reconnecting in " + seconds);
        }

        @Override
        public void reconnectionSuccessful() {
            connectionState = XmppConnectionState.Connected;
            sendQueued();
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Ln.d(e, "xmpp reconnection failed");
            connectionState = XmppConnectionState.Disconnected;
        }
    }
}
