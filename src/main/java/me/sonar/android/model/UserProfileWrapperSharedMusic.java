package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Music" and holds a list of string entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedMusic extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_MUSIC;
    }

}
