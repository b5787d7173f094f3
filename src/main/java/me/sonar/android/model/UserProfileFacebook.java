/*
 * Facebook profile section: adds the Facebook id and a friendship flag, and reports
 * Social.FACEBOOK as its service key.
 */
package me.sonar.android.model;

public class UserProfileFacebook extends UserProfile {
    private String facebookId;
    private boolean areFriends;

    @Override
    public Social getService() {
        return Social.FACEBOOK;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public boolean isAreFriends() {
        return areFriends;
    }

    public void setAreFriends(boolean areFriends) {
        this.areFriends = areFriends;
    }
}
