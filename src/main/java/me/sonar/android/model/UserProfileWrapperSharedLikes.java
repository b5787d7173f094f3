package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Likes" and holds a list of string entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedLikes extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_LIKES;
    }

}
