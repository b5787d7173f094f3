/*
 * Base for sections whose data list holds UserProfileDataEmployment items; subclasses supply
 * getType.
 */
package me.sonar.android.model;

import java.util.List;

abstract public class UserProfileWrapperDataEmployment extends UserProfileWrapper {
    private List<UserProfileDataEmployment> data;

    public List<UserProfileDataEmployment> getData() {
        return data;
    }

    public void setData(List<UserProfileDataEmployment> data) {
        this.data = data;
    }
}
