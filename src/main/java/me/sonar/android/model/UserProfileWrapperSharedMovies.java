package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Matches JSON name "Shared Movies" and holds a list of string entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileWrapperSharedMovies extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_MOVIES;
    }

}
