/*
 * A command that can be executed, reports success, and counts its attempts.
 */
package me.sonar.android.connection;

public interface XmppCommand {
    public boolean execute();
    public int getNumAttempts();
}
