/*
 * Base for sections whose data list holds UserProfileDataText items; subclasses supply getType.
 */
package me.sonar.android.model;

import java.util.List;

abstract public class UserProfileWrapperDataText extends UserProfileWrapper {
    private List<UserProfileDataText> data;

    public List<UserProfileDataText> getData() {
        return data;
    }

    public void setData(List<UserProfileDataText> data) {
        this.data = data;
    }
}
