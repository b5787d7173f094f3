package me.sonar.android.exception;

/**
 * Thrown when an action has been retried more often than allowed, e.g. sending a chat message.
 */
public class TooManyAttemptsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TooManyAttemptsException() {
        super("Too many attempts");
    }
}
