// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/**
 * Draws the entries of the data set as slices of a ring, clockwise from the top, with the centre
 * text in the hole and a legend (colour and label of each entry) below. Touch selects nothing.
 */
public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues = false;
    private boolean mDrawCenterText = true;
    private CharSequence mCenterText = "";
    private boolean mDrawEntryLabels = true;
    /** Sum of the slice values. */
    private float mTotal = 0f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether value labels show each slice as a percentage of the total. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text != null ? text : "";
    }

    /** Whether the label of each entry is drawn on its slice. */
    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        mTotal = 0f;
        if (mData == null || mData.getDataSetCount() == 0) {
            return;
        }
        IPieDataSet set = mData.getDataSetByIndex(0);
        for (int j = 0; j < set.getEntryCount(); j++) {
            mTotal += Math.abs(set.getEntryForIndex(j).getY());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSetCount() == 0) {
            return;
        }
        IPieDataSet set = mData.getDataSetByIndex(0);
        float pad = dp(15f);
        float legendHeight = 0f;
        if (mLegend.isEnabled()) {
            legendHeight = dp(mLegend.getTextSize()) + pad;
        }
        RectF c = mViewPortHandler.getContentRect();
        c.set(pad, pad, getWidth() - pad, getHeight() - pad - legendHeight);
        float radius = Math.min(c.width(), c.height()) / 2f;
        if (radius <= 0f) {
            return;
        }
        float cx = c.centerX();
        float cy = c.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        mPaint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            float sweep = sweepOf(set.getEntryForIndex(j));
            mPaint.setColor(set.getColor(j));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            angle += sweep;
        }
        // the hole, with a faint ring around it
        mPaint.setColor(Color.argb(100, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius * 0.55f, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.5f, mPaint);

        // entry labels and values in the middle of each slice
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        angle = 270f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            PieEntry e = set.getEntryForIndex(j);
            float sweep = sweepOf(e);
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(middle) * radius * 0.75f;
            float y = cy + (float) Math.sin(middle) * radius * 0.75f;
            angle += sweep;
            if (mDrawEntryLabels && e.getLabel() != null) {
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextSize(dp(13f));
                canvas.drawText(e.getLabel(), x, y, mTextPaint);
                y += mTextPaint.getTextSize();
            }
            if (set.isDrawValuesEnabled()) {
                float value = mUsePercentValues ? (mTotal > 0f ? Math.abs(e.getY()) / mTotal * 100f : 0f) : e.getY();
                // Values are always black here, whereas MPAndroidChart draws them in the data
                // set's value text colour.
                mTextPaint.setColor(Color.BLACK);
                mTextPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(formatValue(set, value, e, 0), x, y, mTextPaint);
            }
        }

        if (mDrawCenterText && mCenterText.length() > 0) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(12f));
            // The centre text is drawn as one plain line, so line breaks and styled spans are
            // lost; MPAndroidChart lays it out over several lines and keeps the spans.
            canvas.drawText(mCenterText.toString(), cx, cy + mTextPaint.getTextSize() / 3f, mTextPaint);
        }

        if (mLegend.isEnabled()) {
            mTextPaint.setColor(mLegend.getTextColor());
            mTextPaint.setTextSize(dp(mLegend.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            float box = dp(8f);
            float gap = dp(5f);
            float x = pad;
            float baseline = getHeight() - pad;
            for (int j = 0; j < set.getEntryCount(); j++) {
                PieEntry e = set.getEntryForIndex(j);
                mPaint.setColor(set.getColor(j));
                canvas.drawRect(x, baseline - box, x + box, baseline, mPaint);
                x += box + gap;
                String label = e.getLabel() != null ? e.getLabel() : "";
                canvas.drawText(label, x, baseline, mTextPaint);
                x += mTextPaint.measureText(label) + gap * 2f;
            }
        }
    }

    private float sweepOf(PieEntry e) {
        return mTotal > 0f ? Math.abs(e.getY()) / mTotal * 360f : 0f;
    }
}
