// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.data;

import java.util.List;

/** A data set drawn as a line. */
public abstract class LineRadarDataSet<T extends Entry> extends DataSet<T> {

    /** in dp */
    private float mLineWidth = 2.5f;

    public LineRadarDataSet(List<T> values, String label) {
        super(values, label);
    }

    /** Line width in dp, kept between 0.2 and 10. */
    public void setLineWidth(float width) {
        mLineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public float getLineWidth() {
        // Dp here; MPAndroidChart returns pixels.
        return mLineWidth;
    }
}
