/*
 * Event that carries a single success flag, set at construction and read back.
 */
package me.sonar.android.async.event;

public class TweetEvent {

    private boolean mSuccess;

    public TweetEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
