package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * This device as the server registered it for push (v1/devices).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
