/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): the activity base that hosts a
 * MapView. It adds nothing to Activity but the abstract isRouteDisplayed.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
