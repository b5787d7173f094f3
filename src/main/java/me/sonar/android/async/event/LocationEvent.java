package me.sonar.android.async.event;

import android.location.Location;

/**
 * A location fix found for the current screen.
 */
public class LocationEvent {

    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
