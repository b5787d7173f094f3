package me.sonar.android.async.event;

/**
 * A signal with no data but its kind, e.g. the list was scrolled to its end.
 */
public class BasicEvent {

    private final EventType type;

    public BasicEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
