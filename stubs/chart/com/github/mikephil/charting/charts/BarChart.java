// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Draws each entry as a bar from 0 to its value (stacked entries as parts end to end), with value labels. */
public class BarChart extends BarLineChartBase<BarData> {

    /** Width of a bar in x units (the library default; the app does not change it). */
    private static final float BAR_WIDTH = 0.85f;

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightFullBarEnabled = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether a grey shadow is drawn behind each bar over the whole value range. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Whether value labels are drawn beyond the end of the bar (else inside it). */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Whether selecting a stacked bar selects the whole bar; this build always marks the whole bar. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        setXRange(mData.getXMin() - BAR_WIDTH / 2f, mData.getXMax() + BAR_WIDTH / 2f);
    }

    @Override
    protected void drawData(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        List<IBarDataSet> sets = mData.getDataSets();
        RectF bar = new RectF();
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sets.size(); i++) {
            IBarDataSet set = sets.get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float x = e.getX();
                if (x + BAR_WIDTH < mLowX || x - BAR_WIDTH > mLowX + mVisibleRange) {
                    continue;
                }
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(barRect(bar, x, mYMin, mYMax), mPaint);
                }
                float[] parts = e.getYVals();
                if (parts == null) {
                    mPaint.setColor(set.getColor(j));
                    canvas.drawRect(barRect(bar, x, 0f, e.getY()), mPaint);
                } else {
                    float from = 0f;
                    for (int k = 0; k < parts.length; k++) {
                        mPaint.setColor(set.getColor(k));
                        canvas.drawRect(barRect(bar, x, from, from + parts[k]), mPaint);
                        from += parts[k];
                    }
                }
                if (mHighlighted != null && mHighlighted.getDataSetIndex() == i && mHighlighted.getX() == x) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(barRect(bar, x, 0f, e.getY()), mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    // beyond the end of the bar (inside it if not drawn above): the direction in which the bar grows
                    float[] base = toPixel(x, 0f);
                    float[] end = toPixel(x, e.getY() >= 0f ? 1f : -1f);
                    int sign = mDrawValueAboveBar ? 1 : -1;
                    int[] dir = { sign * (int) Math.signum(end[0] - base[0]), sign * (int) Math.signum(end[1] - base[1]) };
                    mTextPaint.setColor(Color.BLACK);
                    mTextPaint.setTextSize(dp(set.getValueTextSize()));
                    drawTextBeside(canvas, formatValue(set, e.getY(), e, i), toPixel(x, e.getY()), dir);
                }
            }
        }
        canvas.restore();
    }

    /** The pixel rectangle of the bar at x from value y1 to y2. */
    private RectF barRect(RectF r, float x, float y1, float y2) {
        // Always BAR_WIDTH in this stub; MPAndroidChart takes the width from
        // BarData.getBarWidth(), so a width set on the data changes nothing here.
        float[] a = toPixel(x - BAR_WIDTH / 2f, y1);
        float[] b = toPixel(x + BAR_WIDTH / 2f, y2);
        r.set(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
        return r;
    }
}
