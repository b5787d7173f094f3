/*
 * Shared state for XMPP commands: an attempt counter, a helper reference and the retry limit that
 * subclasses check.
 */
package me.sonar.android.connection;

public abstract class XmppBaseCommand implements Comparable, XmppCommand {
    /**
     * XmppTrySendCommand throws once timesTried exceeds this, which happens on the sixth failed
     * send.
     */
    protected static final int tooManyTries = 5;

    protected int timesTried = 0;
    protected XmppHelperImpl xmppHelper;

    /**
     * @return 0 - # of attempts to execute this command
     */
    @Override
    public int getNumAttempts() {
        return timesTried;
    }
}
