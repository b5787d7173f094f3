/*
 * Twitter profile section, chosen by Jackson when "service" is "twitter" and reported as
 * Social.TWITTER. On top of the shared UserProfile fields, it holds both directions of the follow
 * relation, the handle, the latest tweet and the time since it, a tweetAtCopy string, and a list
 * of relations. Jackson fills every field through the paired getters and setters, so renaming a
 * getter or setter changes the JSON property it binds to.
 */
package me.sonar.android.model;

import java.util.List;

public class UserProfileTwitter extends UserProfile {
    private boolean followsMe;
    private boolean followedByMe;
    private String twitterHandle;
    private String lastTweet;
    private String timeSinceLastTweet;
    private String tweetAtCopy;
    /**
     * Holds UserProfileTwitterRelation elements; this class only stores and returns the list.
     */
    private List<UserProfileTwitterRelation> relations;

    @Override
    public Social getService() {
        return Social.TWITTER;
    }

    public boolean isFollowsMe() {
        return followsMe;
    }

    public void setFollowsMe(boolean followsMe) {
        this.followsMe = followsMe;
    }

    public boolean isFollowedByMe() {
        return followedByMe;
    }

    public void setFollowedByMe(boolean followedByMe) {
        this.followedByMe = followedByMe;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getLastTweet() {
        return lastTweet;
    }

    public void setLastTweet(String lastTweet) {
        this.lastTweet = lastTweet;
    }

    public String getTimeSinceLastTweet() {
        return timeSinceLastTweet;
    }

    public void setTimeSinceLastTweet(String timeSinceLastTweet) {
        this.timeSinceLastTweet = timeSinceLastTweet;
    }

    public String getTweetAtCopy() {
        return tweetAtCopy;
    }

    public void setTweetAtCopy(String tweetAtCopy) {
        this.tweetAtCopy = tweetAtCopy;
    }

    public List<UserProfileTwitterRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<UserProfileTwitterRelation> relations) {
        this.relations = relations;
    }
}
