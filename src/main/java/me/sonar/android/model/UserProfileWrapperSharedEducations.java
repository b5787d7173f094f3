/*
 * Section of string entries deserialized from the "Shared Educations" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperSharedEducations extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_EDUCATIONS;
    }

}
