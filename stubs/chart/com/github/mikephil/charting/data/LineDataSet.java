// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Entries joined by a line, with a circle at each entry. */
public class LineDataSet extends LineRadarDataSet<Entry> implements ILineDataSet {

    private boolean mDrawCircles = true;
    /** in dp */
    private float mCircleRadius = 8f;
    /** in dp */
    private float mCircleHoleRadius = 4f;
    private DashPathEffect mDashPathEffect;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    /** Circle radius in dp. */
    public void setCircleRadius(float radius) {
        // Stored as given here, unlike MPAndroidChart, which converts dp to pixels and ignores
        // radii below 1.
        mCircleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    /** Radius of the hole in the circles, in dp. */
    public void setCircleHoleRadius(float radius) {
        mCircleHoleRadius = radius;
    }

    @Override
    public float getCircleHoleRadius() {
        return mCircleHoleRadius;
    }

    /** Draws the line dashed: lineLength drawn, spaceLength left out, starting at phase (pixels). */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }
}
