/*
 * Null-safe emptiness check; whitespace-only strings count as non-empty.
 */
package me.sonar.android.utility;

public class StringHelper {
	public static boolean isNullOrEmpty( String str ) {
	  return str == null || str.length() == 0;
	}
}
