// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Holds the area of a chart view that the data is drawn in; handed to value formatters. */
public class ViewPortHandler {

    private final RectF mContentRect = new RectF();

    /** The drawing area, in pixels of the chart view. */
    public RectF getContentRect() {
        return mContentRect;
    }
}
