/*
 * Section of string entries deserialized from the "Other Likes" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperOtherLikes extends UserProfileWrapperDataString {

    @Override
    public String getType() {
        return OTHER_LIKES;
    }

}
