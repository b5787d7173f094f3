/*
 * Section of text entries deserialized from the "Info" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperInfo extends UserProfileWrapperDataText {

    @Override
    public String getType() {
        return INFO;
    }

}
