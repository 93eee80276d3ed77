// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.highlight;

/** The selected value of a chart: its x and y value and the index of its data set. */
public class Highlight {

    private final float mX;
    private final float mY;
    private final int mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /** True if h marks the same x value in the same data set. */
    public boolean equalTo(Highlight h) {
        // Ignores the stack index, which MPAndroidChart also compares.
        return h != null && h.mX == mX && h.mDataSetIndex == mDataSetIndex;
    }
}
