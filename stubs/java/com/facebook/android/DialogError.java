/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android): the error of a failed sign-in
 * dialog, reported to a DialogListener.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
