package me.sonar.android.model;

import java.util.Comparator;

/**
 * One line of a status bar notification. The natural order is oldest first, as a chat reads;
 * ReverseTimestampComparator puts the newest first.
 */
public class NotificationMessage implements Comparable<NotificationMessage> {
    private final String message;
    private final long timestamp;

    public static final Comparator<NotificationMessage> ReverseTimestampComparator = new Comparator<NotificationMessage>() {
        @Override
        public int compare(NotificationMessage lhs, NotificationMessage rhs) {
            return rhs.compareTo(lhs);
        }
    };

    public NotificationMessage(String message, long timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int compareTo(NotificationMessage another) {
        return timestamp < another.timestamp ? -1 : (timestamp == another.timestamp ? 0 : 1);
    }

    @Override
    public String toString() {
        return message + " (" + timestamp + ")";
    }
}
