package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Friends" and holds a list of person entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedFriends extends UserProfileWrapperDataPerson {

    @Override
    public String getType() {
        return SHARED_FRIENDS;
    }

}
