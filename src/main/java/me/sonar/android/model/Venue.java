package me.sonar.android.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Foursquare venue near the user: how many people are there now, its distance in meters and its
 * icon. Serializable because it travels as the "venue" Intent extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Venue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String foursquareId;
    private String name;
    private String address;
    private int hereNow;
    private float distance;
    private String iconUrlHq;

    public String getFoursquareId() {
        return foursquareId;
    }

    public void setFoursquareId(String foursquareId) {
        this.foursquareId = foursquareId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getHereNow() {
        return hereNow;
    }

    public void setHereNow(int hereNow) {
        this.hereNow = hereNow;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getIconUrlHq() {
        return iconUrlHq;
    }

    public void setIconUrlHq(String iconUrlHq) {
        this.iconUrlHq = iconUrlHq;
    }
}
