/*
 * Two event kinds, MAXSCROLL and DELETE, that carry no data of their own.
 */
package me.sonar.android.async.event;

public enum EventType {
    MAXSCROLL,
    DELETE
}
