package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An entry of a Sonar profile's shared friends. The app reads none of its fields, so whatever the
 * server sends for it is accepted and dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileSonarFriend {
}
