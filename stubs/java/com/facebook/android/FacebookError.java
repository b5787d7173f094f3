/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android): the error that Facebook reports
 * to a DialogListener or ServiceListener.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
