/*
 * Holds a user's profile: ids, name, score, texts, check-in data, flags, and a list of per-service
 * UserProfile objects. getDict turns that list into a map keyed by each profile's service, built
 * once on first call and then reused. Equality and hashing use five identity fields: name,
 * sonarId, facebookId, bio and twitterHandle. Sorting uses the name alone.
 */
package me.sonar.android.model;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the raw Comparable, so compareTo takes Object and casts it; comparing with a non-User
 * throws ClassCastException.
 */
public class User implements Comparable, IBaseUser {
    private String sonarId;
    private String facebookId;
    private String name;
    private String summary;
    private int score;
    private String bio;
    private String twitterHandle;
    private String location;
    private String pictureUrl;
    private String statusMessage;
    private String personId;
    private List<UserProfile> profiles;
    private boolean canMessage;
    private boolean featured;
    private boolean isFriend;
    private Pong pong;
    private String timeSinceLastCheckin;
    private long lastCheckedInAtTimestamp;
    private String largePictureUrl;

    /**
     * Lazy cache filled by getDict; null means it has not been built yet.
     */
    private Map<Social, UserProfile> dict = null;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("User: ");
        builder.append("[personId: ").append(personId);
        builder.append(", name: ").append(name);
        builder.append(", sonarId: ").append(sonarId);
        builder.append(", statusMessage: ").append(statusMessage);
        builder.append(", featured: ").append(featured);
        builder.append(", pong: ").append(pong);
        builder.append(", timeSinceLastCheckin: ").append(timeSinceLastCheckin);
        builder.append(", lastCheckedInAtTimestamp: ").append(lastCheckedInAtTimestamp);
        builder.append(", score: ").append(score);
        builder.append(", summary: ").append(summary);
        builder.append(", twitterHandle: ").append(twitterHandle);
        builder.append(", facebookId: ").append(facebookId);
        builder.append(", location: ").append(location);
        builder.append(", pictureUrl: ").append(pictureUrl);
        builder.append(", bio: ").append(bio);
        builder.append(']');

        return builder.toString();
    }

    /**
     * Synchronized so that two threads calling at once build the map only once. The first call
     * needs profiles to be non-null, or the loop throws NullPointerException. Later calls return
     * the same map even after setProfiles, so profile changes made after the first call do not
     * show up here.
     */
    public synchronized Map<Social, UserProfile> getDict() {
        if (dict == null) {
            dict = new TreeMap<Social, UserProfile>();
            for (UserProfile userProfile : this.profiles) {
                // Keys are ordered by Social's natural ordering in the TreeMap. When two profiles
                // report the same service, the later one in the list replaces the earlier.
                dict.put(userProfile.getService(), userProfile);
            }
        }
        return dict;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSonarId() {
        return sonarId;
    }

    public void setSonarId(String sonarId) {
        this.sonarId = sonarId;
    }

    public boolean isFeatured() {
        return featured;
    }

    public Pong getPong() {
        return pong;
    }

    public void setPong(Pong pong) {
        this.pong = pong;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getTimeSinceLastCheckin() {
        return timeSinceLastCheckin;
    }

    public void setTimeSinceLastCheckin(String timeSinceLastCheckin) {
        this.timeSinceLastCheckin = timeSinceLastCheckin;
    }

    public long getLastCheckedInAtTimestamp() {
        return lastCheckedInAtTimestamp;
    }

    public void setLastCheckedInAtTimestamp(long lastCheckedInAtTimestamp) {
        this.lastCheckedInAtTimestamp = lastCheckedInAtTimestamp;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean getCanMessage() {
        return canMessage;
    }

    public void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public List<UserProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<UserProfile> profiles) {
        this.profiles = profiles;
    }

    /**
     * Null-safe field-by-field comparison of name, sonarId, facebookId, bio and twitterHandle;
     * score, pictureUrl, profiles and the other fields do not affect the result. The instanceof
     * check lets a subclass instance equal a plain User.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;

        User user = (User) o;

        if (getName() != null ? !getName().equals(user.getName()) : user.getName() != null) return false;
        if (getSonarId() != null ? !getSonarId().equals(user.getSonarId()) : user.getSonarId() != null)
            return false;
        if (facebookId != null ? !facebookId.equals(user.facebookId) : user.facebookId != null) return false;
        if (bio != null ? !bio.equals(user.bio) : user.bio != null) return false;
        if (twitterHandle != null ? !twitterHandle.equals(user.twitterHandle) : user.twitterHandle != null)
            return false;

        return true;
    }

    /**
     * Combines the same five fields as equals with the usual multiply-by-31 fold, counting a null
     * field as 0. If every field is null, the result is 0. If only twitterHandle is set, with hash
     * h, the value is h times 31 four times, which is 923521*h; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = twitterHandle != null ? twitterHandle.hashCode() : 0;
        result = 31 * result + (facebookId != null ? facebookId.hashCode() : 0);
        result = 31 * result + (bio != null ? bio.hashCode() : 0);
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (getSonarId() != null ? getSonarId().hashCode() : 0);
        return result;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setLargePictureUrl(String largePictureUrl) {
        this.largePictureUrl = largePictureUrl;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    /**
     * Orders users by name, case-sensitively, using String.compareTo: "Zoe" comes before "adam"
     * because uppercase letters sort first. Both names must be non-null. Two users with the same
     * name compare as 0 even when equals returns false, so a sorted set or TreeMap keeps only one
     * of them.
     */
    @Override
    public int compareTo(Object o) {
        User otherUser = (User) o;
        return getName().compareTo(otherUser.getName());
    }
}
