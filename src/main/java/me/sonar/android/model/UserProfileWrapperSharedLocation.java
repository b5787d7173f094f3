package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Location" and holds a list of string entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedLocation extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_LOCATION;
    }

}
