/*
 * Section of string entries deserialized from the "Likes" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperLikes extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return LIKES;
    }

}
