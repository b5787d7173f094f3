/*
 * Jackson bean holding a Twitter account's display name, handle and picture link, set through
 * setters; other properties are dropped.
 */
package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A Twitter account as twitter/user.json gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TwitterUser {
    private String name;
    private String screenName;
    private String profileImageUrlHttps;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getProfileImageUrlHttps() {
        return profileImageUrlHttps;
    }

    /**
     * With default Jackson settings the JSON key comes from this setter's name, so renaming it
     * changes which key is read.
     */
    public void setProfileImageUrlHttps(String profileImageUrlHttps) {
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
