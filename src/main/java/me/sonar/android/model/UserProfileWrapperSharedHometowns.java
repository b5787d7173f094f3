package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Hometowns" and holds a list of string entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedHometowns extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_HOMETOWNS;
    }

}
