package me.sonar.android.connection;

import me.sonar.android.model.SonarChat;

import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;

/**
 * The app's chat connection. SonarModule binds it to XmppHelperImpl, one instance per process.
 */
public interface XmppHelper {

    /**
     * Where the login of the current connection stands.
     */
    public enum XmppLoginState {
        LOGGED_OUT,
        LOGGING_IN,
        LOGGED_IN
    }

    /**
     * What the connection listener last saw of the connection.
     */
    public enum XmppConnectionState {
        Disconnected,
        Connected
    }

    /**
     * Connects and logs in as the signed-in user, then sends what is queued. Blocks; call it off
     * the main thread. Returns whether the connection is up and logged in.
     */
    public boolean connect();

    public void disconnect();

    /**
     * Queues the chat and sends it as soon as the connection is up.
     */
    public void queueNewOutgoingChat(SonarChat sonarChat);

    /**
     * Each started screen switches the reconnection alarm on; it runs while at least one is
     * started.
     */
    public void activateReconnectionManagerAlarm(OnStartEvent event);

    public void deactivateReconnectionManagerAlarm(OnStopEvent event);

    /**
     * True while at least one screen is started.
     */
    public boolean isXmppServiceActive();

    /**
     * True while a connect is in progress.
     */
    public boolean isLoading();

    public XmppLoginState getXmppLoginState();

    public XmppHelperImpl.SonarConnectionListener getConnectionListener();
}
