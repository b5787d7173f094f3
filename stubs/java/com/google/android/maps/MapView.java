/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): no registry here serves it.
 * A plain FrameLayout that draws nothing of a map; the views added to it (markers) are laid out
 * as a FrameLayout lays them out, by their alignment alone (the geo point is not projected).
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapController controller = new MapController();

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return controller;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height, alignment);
        }
    }
}
