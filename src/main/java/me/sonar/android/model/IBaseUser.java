package me.sonar.android.model;

/**
 * Common type of the user classes (User, SonarChatUser).
 */
public interface IBaseUser {
}
