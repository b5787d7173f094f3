/*
 * Defines a fieldless class whose no-argument constructor is its only member, so instances carry
 * no data.
 */
package me.sonar.android.async.event;

public class MaxScrollEvent {

        public MaxScrollEvent() {
        }
    }
