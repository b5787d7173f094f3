package me.sonar.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A school in a profile section, with the field of study when there is one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileDataEducation {
    private String schoolName;
    private String fieldOfStudy;

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getFieldOfStudy() {
        return fieldOfStudy;
    }

    public void setFieldOfStudy(String fieldOfStudy) {
        this.fieldOfStudy = fieldOfStudy;
    }
}
