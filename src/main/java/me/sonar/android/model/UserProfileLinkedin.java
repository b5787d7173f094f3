/*
 * LinkedIn profile section: adds the LinkedIn id and a connected flag, and reports Social.LINKEDIN
 * as its service key.
 */
package me.sonar.android.model;

public class UserProfileLinkedin extends UserProfile {
    private String linkedinId;
    private boolean connected;

    @Override
    public Social getService() {
        return Social.LINKEDIN;
    }

    public String getLinkedinId() {
        return linkedinId;
    }

    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
