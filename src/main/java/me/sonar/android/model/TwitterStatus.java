/*
 * Jackson bean for one tweet, with its numeric id, text and creation time; unknown properties of
 * the payload are ignored.
 */
package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A tweet of v1/twitter/timeline.json; createdAt is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TwitterStatus {
    /**
     * A long, since tweet ids exceed the int range; a missing id reads as 0.
     */
    private long id;
    private String text;
    private long createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
