package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A section entry of one line of text (header), e.g. a shared like or group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDataString {
    private String header;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
