package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Twitter account in a relation, given by handle (with header and picture) or only by its id,
 * with the tweet text a tap offers (message, which may hold the placeholders TWITTER_HANDLE and
 * USER_NAME).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileTwitterMessage {
    private String twitterHandle;
    private Long twitterId;
    private String header;
    private String photoUrl;
    private String message;

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public Long getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(Long twitterId) {
        this.twitterId = twitterId;
    }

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
