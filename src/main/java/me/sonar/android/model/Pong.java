/*
 * Jackson bean for a position report read from the server; every field is a bean property with a
 * getter and setter, and unknown properties are skipped. toString gives a short line for logs.
 */
package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user's last known position: where (lat, lng, and venueName for a check-in), when (timestamp in
 * seconds), through which service and how far from the viewer it is (distanceMeters), with the
 * message and the URL of the post that gave it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pong {
    /**
     * lat and lng are primitives, so a report missing a coordinate reads as 0.0 rather than null,
     * and an absent position cannot be told from one at 0, 0.
     */
    private double lat;
    private double lng;
    /**
     * Also primitive, so a missing timestamp reads as 0.
     */
    private long timestamp;
    private String via;
    private String message;
    private String venueName;
    private String sourceUrl;
    /**
     * Read through Social.fromJson, so the server's value such as "twitter" maps to TWITTER in any
     * case; a name Social does not declare makes valueOf throw and the read fails.
     */
    private Social serviceType;
    /**
     * Primitive double, so a report without a distance gives 0.0, the same as a distance of zero.
     */
    private double distanceMeters;

    /**
     * Leaves out via, message and sourceUrl; only position, time, service, venue and distance go
     * into the log line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Pong: ");
        builder.append("[lat: ").append(lat);
        builder.append(", lng: ").append(lng);
        builder.append(", timestamp: ").append(timestamp);
        builder.append(", serviceType: ").append(serviceType);
        builder.append(", venueName: ").append(venueName);
        builder.append(", distanceMeters: ").append(distanceMeters);
        builder.append(']');

        return builder.toString();
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public Social getServiceType() {
        return serviceType;
    }

    public void setServiceType(Social serviceType) {
        this.serviceType = serviceType;
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters) {
        this.distanceMeters = distanceMeters;
    }
}
