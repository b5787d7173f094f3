/*
 * Contract for switching on platform strict-mode checks.
 */
package me.sonar.android.utility;

public interface IStrictMode {
	public void enableStrictMode();
}
