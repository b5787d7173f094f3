/*
 * Base for sections whose data list holds UserProfileDataPerson items; subclasses supply getType.
 */
package me.sonar.android.model;

import java.util.List;

abstract public class UserProfileWrapperDataPerson extends UserProfileWrapper {
    private List<UserProfileDataPerson> data;

    public List<UserProfileDataPerson> getData() {
        return data;
    }

    public void setData(List<UserProfileDataPerson> data) {
        this.data = data;
    }
}
