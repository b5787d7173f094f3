/*
 * Sonar profile section: adds the list of shared friends and reports Social.SONAR as its service
 * key.
 */
package me.sonar.android.model;

import java.util.List;

public class UserProfileSonar extends UserProfile {
    private List<UserProfileSonarFriend> sharedFriends;

    @Override
    public Social getService() {
        return Social.SONAR;
    }

    public List<UserProfileSonarFriend> getSharedFriends() {
        return sharedFriends;
    }

    public void setSharedFriends(List<UserProfileSonarFriend> sharedFriends) {
        this.sharedFriends = sharedFriends;
    }
}
