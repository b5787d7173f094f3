package me.sonar.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A list of users, with the venue they are at when the list is a venue's (users.json?
 * foursquare_venue_id=). nearby.json and v1/friends.json give the users only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueUsers {
    private List<User> users;
    private Venue info;

    public VenueUsers() {
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public Venue getInfo() {
        return info;
    }

    public void setInfo(Venue info) {
        this.info = info;
    }
}
