/*
 * Stand-in for the Urban Airship push library: the push settings kept in the SharedPreferences
 * file "com.urbanairship.push" (the push id, or APID, and the enabled, sound and vibrate flags).
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushPreferences {

    static final String FILE = "com.urbanairship.push";
    private static final String KEY_APID = "apid";
    private static final String KEY_ENABLED = "push_enabled";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_VIBRATE = "vibrate_enabled";

    private final SharedPreferences prefs;

    PushPreferences(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * @return the APID made by the first enablePush, or null before it.
     */
    public String getPushId() {
        return prefs.getString(KEY_APID, null);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND, enabled).commit();
    }

    public void setVibrateEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATE, enabled).commit();
    }

    boolean isPushEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    /**
     * Makes the APID (a random UUID) if there is none yet.
     *
     * @return true when a new APID was made.
     */
    boolean ensurePushId() {
        if (getPushId() != null) return false;
        prefs.edit().putString(KEY_APID, UUID.randomUUID().toString()).commit();
        return true;
    }
}
