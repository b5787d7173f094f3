/*
 * Holds one battery reading, fixed at construction, and prints it with a percent sign in toString
 * for log output.
 */
package me.sonar.android.async.event;

/**
 * The battery's charge, in percent (0-100).
 */
public class BatteryLevelEvent {

    private final int batteryLevel;

    public BatteryLevelEvent(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String toString() {
        return "BatteryLevelEvent [batteryLevel: " + batteryLevel + "%]";
    }
}
