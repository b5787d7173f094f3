package me.sonar.android.model;

/**
 * What saving a chat message did to the local store: a new row, or an update of the existing row.
 */
public enum ChatLocalPersistenceState {
    INSERTED,
    UPDATED
}
