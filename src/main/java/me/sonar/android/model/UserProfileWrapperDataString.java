/*
 * Base for sections whose data list holds UserProfileDataString items; subclasses supply getType.
 */
package me.sonar.android.model;

import java.util.List;

abstract public class UserProfileWrapperDataString extends UserProfileWrapper {
    private List<UserProfileDataString> data;

    public List<UserProfileDataString> getData() {
        return data;
    }

    public void setData(List<UserProfileDataString> data) {
        this.data = data;
    }
}
