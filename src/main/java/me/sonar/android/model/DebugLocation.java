package me.sonar.android.model;

import android.location.Location;

/**
 * A stored fix as the debug screen shows it, with the distance (meters) and speed (m/s) from the
 * fix before it (other, null for the first). time is in milliseconds; the natural order is by
 * time, oldest first.
 */
public class DebugLocation implements Comparable<DebugLocation> {
    private final double lat;
    private final double lng;
    private final float dist;
    private final long time;
    private final float velocity;
    private final float acc;
    private final PongType type;
    private final String provider;
    private final Location other;

    public DebugLocation(double lat, double lng, float dist, long time, float velocity, float acc,
                         PongType type, String provider, Location other) {
        this.lat = lat;
        this.lng = lng;
        this.dist = dist;
        this.time = time;
        this.velocity = velocity;
        this.acc = acc;
        this.type = type;
        this.provider = provider;
        this.other = other;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getDist() {
        return dist;
    }

    public long getTime() {
        return time;
    }

    public float getVelocity() {
        return velocity;
    }

    public float getAcc() {
        return acc;
    }

    public PongType getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public Location getOther() {
        return other;
    }

    @Override
    public int compareTo(DebugLocation another) {
        return time < another.time ? -1 : (time == another.time ? 0 : 1);
    }
}
