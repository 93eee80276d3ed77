// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

/** A bar chart turned on its side: x runs up the view (x = 0 at the bottom), values run to the right. */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] toPixel(float x, float y) {
        RectF c = mViewPortHandler.getContentRect();
        return new float[] { c.left + (y - mYMin) / (mYMax - mYMin) * c.width(),
                c.bottom - (x - mLowX) / mVisibleRange * c.height() };
    }

    @Override
    protected float[] toValues(float px, float py) {
        RectF c = mViewPortHandler.getContentRect();
        return new float[] { mLowX + (c.bottom - py) / c.height() * mVisibleRange,
                mYMin + (px - c.left) / c.width() * (mYMax - mYMin) };
    }

    @Override
    protected float pixelDeltaToX(float dx, float dy) {
        return dy / mViewPortHandler.getContentRect().height() * mVisibleRange;
    }

    /** Here the start of the view (its top edge) is the high end of x, so xValue is put at the top edge. */
    @Override
    public void moveViewToX(float xValue) {
        super.moveViewToX(xValue - mVisibleRange);
    }
}
