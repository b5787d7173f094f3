package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A person in a profile section: the name line (header), the picture and the tweet text
 * (message) a tap offers to send to them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDataPerson {
    private String header;
    private String photoUrl;
    private String message;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
