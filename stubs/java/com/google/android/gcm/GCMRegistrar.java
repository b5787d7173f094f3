/*
 * Stand-in for the Google Cloud Messaging client library (gcm.jar): no registry here serves it,
 * and there is no GCM server to reach. register makes a registration id on the spot and keeps it,
 * with the registered-on-server flag, in the SharedPreferences file "com.google.android.gcm", then
 * hands it to the app as GCM does: a REGISTRATION broadcast to the app's package with the id in
 * its "registration_id" extra.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String FILE = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {}

    /**
     * Every device the stand-in runs on supports GCM, so this never throws.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The stand-in needs no manifest entries, so this never throws.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * @return the stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * Stores a new registration id (the sender ids are not checked), clears the
     * registered-on-server flag and broadcasts the id to the app.
     */
    public static void register(Context context, String... senderIds) {
        String id = "stand-in-" + UUID.randomUUID();
        prefs(context).edit()
                .putString(KEY_REG_ID, id)
                .putBoolean(KEY_ON_SERVER, false)
                .commit();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
