/*
 * Section of string entries deserialized from the "Shared Employments" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperSharedEmployments extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return SHARED_EMPLOYMENTS;
    }

}
