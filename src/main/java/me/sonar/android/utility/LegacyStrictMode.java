/*
 * Sets one thread policy and one VM policy with only the detections this API level offers; every
 * violation is logged, with no screen flash and no crash.
 */
package me.sonar.android.utility;

import android.os.StrictMode;

/**
 * StrictMode for Gingerbread: the checks that level has, logged only.
 */
public class LegacyStrictMode implements IStrictMode {

    @Override
    public void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        // Leaked SQLite objects are the only VM check here.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
                .build());
    }
}
