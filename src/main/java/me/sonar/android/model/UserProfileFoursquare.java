/*
 * Foursquare profile section: adds only a connected flag and reports Social.FOURSQUARE.
 */
package me.sonar.android.model;

public class UserProfileFoursquare extends UserProfile {
    private boolean connected;

    @Override
    public Social getService() {
        return Social.FOURSQUARE;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
