/*
 * An XMPP connection that otherwise acts as Smack's XMPPConnection, but always logs in with a null
 * resource and logs the resource the caller asked for.
 */
package me.sonar.android.connection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import roboguice.util.Ln;

public class SonarXmppConnection extends XMPPConnection {

    public SonarXmppConnection(ConnectionConfiguration config) {
        super(config);
    }
    public SonarXmppConnection(String url) {
        super(url);
    }

    /**
     * Logs in with a null resource, ignoring the resource passed in.
     */
    @Override
    public synchronized void login(String username, String password, String resource)
            throws XMPPException {
        // Because this override is synchronized, login calls on one connection run one at a time.
        super.login(username, password, null);
        Ln.d("null resource: " + resource + "]");
    }
}
