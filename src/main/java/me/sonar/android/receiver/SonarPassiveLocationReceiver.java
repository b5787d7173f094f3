package me.sonar.android.receiver;

/**
 * Receives the passive provider's fixes, which other apps' requests cause
 * (LocationHelper.startBackgroundListening: an explicit intent, request code 0, no action). Each
 * fix is stored and pong'd as SonarLocationReceiver does.
 */
public class SonarPassiveLocationReceiver extends SonarLocationReceiver {
}
