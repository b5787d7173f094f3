package me.sonar.android.model;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * The services a user can connect. The declaration order is the natural order, which orders
 * User.getDict and so the profile pages. toString stays name(): preference keys are built from it.
 * On the wire each service is its lower-case name, e.g. "foursquare".
 */
public enum Social {
    SONAR("Sonar"),
    FACEBOOK("Facebook"),
    LINKEDIN("LinkedIn"),
    TWITTER("Twitter"),
    FOURSQUARE("Foursquare");

    private final String readable;

    private Social(String readable) {
        this.readable = readable;
    }

    /**
     * The name shown to people, e.g. "LinkedIn".
     */
    public String getReadable() {
        return readable;
    }

    /**
     * The value the server uses for this service, e.g. "linkedin".
     */
    @JsonValue
    public String getJson() {
        return name().toLowerCase(Locale.US);
    }

    /**
     * The path segment of the web sign-in, users/auth/&lt;segment&gt;.
     */
    public String getAuthURL() {
        return getJson();
    }

    /**
     * Reads the server's value in any case; an unknown value throws IllegalArgumentException.
     */
    @JsonCreator
    public static Social fromJson(String json) {
        return json == null ? null : valueOf(json.toUpperCase(Locale.US));
    }
}
