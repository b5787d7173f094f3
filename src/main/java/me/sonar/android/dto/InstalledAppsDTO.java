/*
 * Jackson bean for the installed-apps upload, filled and read through its getter and setter pairs;
 * unknown properties are skipped when JSON is read into it.
 */
package me.sonar.android.dto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of the installed-apps upload: the platform and the package names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstalledAppsDTO {
    private String platform;
    private List<String> apps;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<String> getApps() {
        return apps;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up in what is
     * serialized.
     */
    public void setApps(List<String> apps) {
        this.apps = apps;
    }
}
