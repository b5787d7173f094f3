/*
 * Stand-in for the Urban Airship push library: no registry here serves it. Holds the application
 * that takeOff was given, for PushManager.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

    private static UAirship instance;

    private final Context applicationContext;

    private UAirship(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized void takeOff(Application application) {
        instance = new UAirship(application.getApplicationContext());
    }

    /**
     * @throws IllegalStateException before takeOff.
     */
    public static synchronized UAirship shared() {
        if (instance == null) {
            throw new IllegalStateException("UAirship.takeOff has not been called");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
