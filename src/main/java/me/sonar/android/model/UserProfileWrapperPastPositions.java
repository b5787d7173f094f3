/*
 * Section of employment entries deserialized from the "Past Positions" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperPastPositions extends UserProfileWrapperDataEmployment {

    @Override
    public String getType() {
        return PAST_POSITIONS;
    }

}
