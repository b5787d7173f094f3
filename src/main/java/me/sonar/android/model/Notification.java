package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One item of the user's activity (v1/notifications), also the payload a push points at. type is
 * "rec" for a recommendation, "chat" for a chat message, anything else for a generic one.
 * timestamp is in seconds. user is the person the item is about; sonarId, name and pictureUrl
 * are the sender's, personId the profile a tap opens.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
    private String type;
    private String message;
    private long timestamp;
    private User user;
    private String personId;
    private String sonarId;
    private String name;
    private String pictureUrl;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Notification: ");
        builder.append("[type: ").append(type);
        builder.append(", message: ").append(message);
        builder.append(", timestamp: ").append(timestamp);
        builder.append(", personId: ").append(personId);
        builder.append(", sonarId: ").append(sonarId);
        builder.append(", name: ").append(name);
        builder.append(", pictureUrl: ").append(pictureUrl);
        builder.append(", user: ").append(user);
        builder.append(']');

        return builder.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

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

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
