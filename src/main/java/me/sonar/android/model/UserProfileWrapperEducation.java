/*
 * Section of education entries deserialized from the "Education" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperEducation extends UserProfileWrapperDataEducation {

    @Override
    public String getType() {
        return EDUCATION;
    }

}
