/*
 * Wraps one SonarChat so that it can be sent over XMPP and retried on later execute calls. execute
 * sends only when the helper reports the connection as available and authenticated. A failed send
 * raises the attempt count, and the sixth failure throws TooManyAttemptsException. An unavailable
 * connection returns false without counting. Equality and hashing follow the wrapped chat, and
 * ordering follows the chat's timestamp.
 */
package me.sonar.android.connection;

import me.sonar.android.exception.TooManyAttemptsException;
import me.sonar.android.model.SonarChat;

import roboguice.util.Ln;

public class XmppTrySendCommand extends XmppBaseCommand implements XmppCommand {
    private SonarChat sonarChat;

    public
    XmppTrySendCommand(XmppHelperImpl xmppHelper, SonarChat sonarChat) {
        Ln.d("New TrySendCommand: " + sonarChat);
        this.xmppHelper = xmppHelper;
        this.sonarChat = sonarChat;
        this.timesTried = 0;
    }

    @Override
    public boolean execute() {
        Ln.d("Executing TrySendCommand");
        boolean retVal = false;
        // When the connection is down, execute returns false without counting an attempt, so time
        // spent waiting for a connection never uses up retries.
        if (xmppHelper.isAvailableAndAuthed()) {
            if (xmppHelper.sendChatCommand(sonarChat))
                retVal = true;
            else {
                // With tooManyTries at 5, failures one to five return false and the sixth throws.
                ++timesTried;
                if (timesTried > tooManyTries)
                    throw new TooManyAttemptsException();
            }
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        // Hashing on the chat alone keeps hashCode consistent with equals.
        return (null != sonarChat ? sonarChat.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this == o) equal = true;
        else if (!(o instanceof XmppTrySendCommand)) equal = false;
        else {
            XmppTrySendCommand that = (XmppTrySendCommand) o;
            if (null != sonarChat ? !sonarChat.equals(that.sonarChat) : null != that.sonarChat)
                equal = false;
        }

        return equal;
    }

    public String
    getId() {
        // Returns the wrapped chat's unique id, not an id for the command.
        return sonarChat.getUniqueId();
    }

    @Override
    public
    int
    compareTo(Object other) {
        // Returns 0 only for equal chats and 1 when this chat's timestamp is later; every other
        // case gives -1, including objects of other types.
        int retVal = -1;
        if (other instanceof XmppTrySendCommand) {
            if (equals(other)) retVal = 0;
            else if (sonarChat.getTimestamp() > ((XmppTrySendCommand) other).sonarChat.getTimestamp()
            ) retVal = 1;
        }
        return retVal;
    }
}
