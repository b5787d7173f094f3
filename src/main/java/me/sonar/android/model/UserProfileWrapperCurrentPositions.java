/*
 * Section of employment entries deserialized from the "Current Positions" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperCurrentPositions extends UserProfileWrapperDataEmployment {

    @Override
    public String getType() {
        return CURRENT_POSITIONS;
    }

}
