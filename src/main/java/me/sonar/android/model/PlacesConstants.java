package me.sonar.android.model;

import android.os.Build;

/**
 * Constants of the background location requests.
 */
public class PlacesConstants {

    /**
     * Read once, when the class loads; true on Gingerbread and above.
     */
    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    /**
     * Meters. Background updates are requested every MAX_DISTANCE / 2 meters of movement.
     */
    public static final int MAX_DISTANCE = 200;
}
