package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A job in a profile section: the company, with the title when there is one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDataEmployment {
    private String companyName;
    private String title;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
