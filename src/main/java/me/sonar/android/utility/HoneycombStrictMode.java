package me.sonar.android.utility;

import android.os.StrictMode;

/**
 * StrictMode for Honeycomb and later: every check, logged and flashed on screen.
 */
public class HoneycombStrictMode implements IStrictMode {

    @Override
    public void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }
}
