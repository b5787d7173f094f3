package me.sonar.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One group of venues.json, e.g. type "nearby" with the venues around the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueType {
    private String type;
    private List<Venue> venues;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Venue> getVenues() {
        return venues;
    }

    public void setVenues(List<Venue> venues) {
        this.venues = venues;
    }
}
