/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): the MapView's controller.
 * The stand-in map draws nothing, so centre and span only go to the log.
 */
package com.google.android.maps;

import android.util.Log;

public class MapController {

    MapController() {}

    public void setCenter(GeoPoint point) {
        Log.d("MapsStandIn", "center " + point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        Log.d("MapsStandIn", "span " + latSpanE6 + "," + lonSpanE6);
    }
}
