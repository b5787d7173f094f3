/*
 * Base for sections whose data list holds UserProfileDataEducation items; subclasses supply
 * getType.
 */
package me.sonar.android.model;

import java.util.List;

abstract public class UserProfileWrapperDataEducation extends UserProfileWrapper {
    private List<UserProfileDataEducation> data;

    public List<UserProfileDataEducation> getData() {
        return data;
    }

    public void setData(List<UserProfileDataEducation> data) {
        this.data = data;
    }
}
