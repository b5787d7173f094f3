/*
 * Section of person entries deserialized from the "Shared Connections" name.
 */
package me.sonar.android.model;

public class UserProfileWrapperSharedConnections extends UserProfileWrapperDataPerson {

    @Override
    public String getType() {
        return SHARED_CONNECTIONS;
    }

}
