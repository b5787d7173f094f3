/*
 * Names the six kinds of chicklet page: pong plus five social services.
 */
package me.sonar.android.adapter.viewpager;

public enum ChickletType {
    PONG, SONAR, FACEBOOK, LINKEDIN, TWITTER, FOURSQUARE
}
