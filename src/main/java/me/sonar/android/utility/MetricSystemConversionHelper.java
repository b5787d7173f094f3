/*
 * Formats a distance in metres as a localized string, using imperial or metric units depending on
 * the user's preference.
 */
package me.sonar.android.utility;

import com.google.inject.Inject;

import me.sonar.android.R;

import roboguice.inject.InjectResource;

public class MetricSystemConversionHelper {

    @Inject PreferencesHelper preferencesHelper;
    /**
     * Conversion factors from metres; FEET_TO_METER and MILES_TO_METER are not referenced in this
     * class.
     */
    private static final float METERS_TO_MILES = .0006213712f;
    private static final float METERS_TO_FEET = 3.28084f;
    private static final float FEET_TO_METER= .3048f;
    private static final float MILES_TO_METER = 1609.340f;
    /**
     * Below 304.5 m, feet are shown instead of miles; below 1000 m, metres are shown instead of
     * kilometres.
     */
    private static final float FEET_CUTOFF = 304.5f;
    private static final float METERS_CUTOFF = 1000.0f;

    @InjectResource(R.string.distance_feet) String feetString;
    @InjectResource(R.string.distance_meters) String metersString;
    @InjectResource(R.string.distance_miles) String milesString;
    @InjectResource(R.string.distance_kilometers) String kilometersString;

    /**
     * Example: with miles, 200 m becomes about 656.2 passed to the feet format and 500 m about
     * 0.31 to the miles format. With metric, 2500 m becomes 2.5 in the kilometres format.
     */
    public String fromMeters(float meters)
    {
        if(preferencesHelper.getUseMiles())
        {
            if(meters < FEET_CUTOFF)
            {
                return String.format(feetString, METERS_TO_FEET * meters);
            }
            else
            {
                return String.format(milesString, METERS_TO_MILES * meters);
            }
        }
        else
        {
            if(meters < METERS_CUTOFF)
            {
                return String.format(metersString, meters);
            }
            else
            {
                return String.format(kilometersString, meters / METERS_CUTOFF);
            }
        }
    }

    /**
     * Always uses the large unit (miles or kilometres), whatever the distance.
     */
    public String getLargeAway(float meters)
    {
        return preferencesHelper.getUseMiles() ? String.format(milesString, METERS_TO_MILES * meters) : String.format(kilometersString, meters / METERS_CUTOFF);
    }

    /**
     * Always uses the small unit (feet or metres), whatever the distance.
     */
    public String getSmallAway(float meters)
    {
        return preferencesHelper.getUseMiles() ? String.format(feetString, METERS_TO_FEET * meters) : String.format(metersString, meters);
    }

}
