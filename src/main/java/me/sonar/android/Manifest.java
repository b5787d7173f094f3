package me.sonar.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name is the app package plus C2D_MESSAGE, for push messages.
         */
        public static final String C2D_MESSAGE="me.sonar.android.permission.C2D_MESSAGE";
    }
}
