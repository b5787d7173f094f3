/*
 * Chooses which implementation of location finding, update requesting and strict mode to create,
 * based on platform-level flags.
 */
package me.sonar.android.utility;

import android.content.Context;
import android.location.LocationManager;

import me.sonar.android.SonarConstants;
import me.sonar.android.model.PlacesConstants;

public class PlatformSpecificImplementationFactory
{
    public static ILastLocationFinder getLastLocationFinder(Context context)
    {
        // One flag decides between the two finder classes; each call builds a new instance.
        return PlacesConstants.SUPPORTS_GINGERBREAD ? new GingerbreadLastLocationFinder(context) : new LegacyLastLocationFinder(context);
    }

    public static LocationUpdateRequester getLocationUpdateRequester(LocationManager locationManager)
    {
        return PlacesConstants.SUPPORTS_GINGERBREAD ? new GingerbreadLocationUpdateRequester(locationManager) : new FroyoLocationUpdateRequester(locationManager);
    }
    
    public static IStrictMode getStrictMode(){
    	// Returns null when neither flag is set, so callers must check for null before calling
    	// enableStrictMode.
    	return  (SonarConstants.SUPPORTS_HONEYCOMB) ? new HoneycombStrictMode() :  
    			((SonarConstants.SUPPORTS_GINGERBREAD) ? new LegacyStrictMode() : null);
    }
}
