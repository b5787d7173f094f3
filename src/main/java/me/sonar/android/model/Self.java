/*
 * Jackson bean for the signed-in user's profile; each field is filled through its setter when the
 * response is read, and properties the class does not declare are skipped.
 */
package me.sonar.android.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The signed-in user as users/self.json gives it. features holds the server's feature flags, e.g.
 * {"debugging": {"visible": true}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Self {
    private String sonarId;
    private String name;
    private String email;
    private String statusMessage;
    private String photoUrl;
    private String analyticsId;
    /**
     * Jackson fills Object values in their untyped form: a nested object becomes a Map, an array a
     * List, true a Boolean. Readers walk and cast, and an absent flag gives null.
     */
    private Map<String, Object> features;
    /**
     * One entry per connected service; null when the response has no such list, but empty when it
     * sends [].
     */
    private List<SelfAuthorization> authorizations;

    public String getSonarId() {
        return sonarId;
    }

    public void setSonarId(String sonarId) {
        this.sonarId = sonarId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public Map<String, Object> getFeatures() {
        return features;
    }

    /**
     * Stores the given map itself, so changes made to it later are seen through getFeatures.
     */
    public void setFeatures(Map<String, Object> features) {
        this.features = features;
    }

    public List<SelfAuthorization> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(List<SelfAuthorization> authorizations) {
        this.authorizations = authorizations;
    }
}
