/*
 * Abstract base for one service's part of a user's profile. Jackson reads the JSON "service"
 * property to pick the concrete subclass. Each subclass reports a fixed Social value through
 * getService, and User.getDict uses that value as the map key. The fields shared by every service
 * live here, including data, which is a list of polymorphic wrapper sections.
 */
package me.sonar.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The "service" value must be one of the five names below. Jackson fails to deserialize any other
 * value, because no default implementation is declared.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include= JsonTypeInfo.As.PROPERTY, property="service")
@JsonSubTypes({
        @JsonSubTypes.Type(name="foursquare", value=UserProfileFoursquare.class),
        @JsonSubTypes.Type(name="linkedin", value=UserProfileLinkedin.class),
        @JsonSubTypes.Type(name="facebook", value=UserProfileFacebook.class),
        @JsonSubTypes.Type(name="twitter", value=UserProfileTwitter.class),
        @JsonSubTypes.Type(name="sonar", value=UserProfileSonar.class),
})
abstract public class UserProfile {

    // Each subclass returns a constant. It is used as the key in User.getDict, so two profiles for
    // the same service in one user replace each other there.
    abstract public Social getService();

    protected String badge;
    protected boolean enabled;
    protected String summary;
    // Each element is deserialized to a UserProfileWrapper subclass chosen by its own "name"
    // property.
    protected List<UserProfileWrapper> data;
    protected List<String> requestErrors;

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<UserProfileWrapper> getData() {
        return data;
    }

    public void setData(List<UserProfileWrapper> data) {
        this.data = data;
    }

    public List<String> getRequestErrors() {
        return requestErrors;
    }

    public void setRequestErrors(List<String> requestErrors) {
        this.requestErrors = requestErrors;
    }

}
