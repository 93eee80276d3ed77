// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Draws each data set as a line through its entries, with circles and value labels as the set asks. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<ILineDataSet> sets = mData.getDataSets();
        Path path = new Path();
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            path.reset();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] p = toPixel(e.getX(), e.getY());
                if (j == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    // Only straight segments are drawn: the set's line mode (cubic, stepped) and
                    // any fill below the line are not read here, unlike MPAndroidChart.
                    path.lineTo(p[0], p[1]);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor(0));
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(path, mPaint);
            mPaint.setPathEffect(null);

            mPaint.setStyle(Paint.Style.FILL);
            // Value labels are always black here, whereas MPAndroidChart takes the data set's
            // value text colour.
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] p = toPixel(e.getX(), e.getY());
                float radius = 0f;
                if (set.isDrawCirclesEnabled()) {
                    radius = dp(set.getCircleRadius());
                    // Circles take the set's first colour and a white hole; MPAndroidChart uses
                    // the set's own circle colours and circle hole colour instead.
                    mPaint.setColor(set.getColor(0));
                    canvas.drawCircle(p[0], p[1], radius, mPaint);
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(p[0], p[1], dp(set.getCircleHoleRadius()), mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawTextBeside(canvas, formatValue(set, e.getY(), e, i), new float[] { p[0], p[1] - radius }, new int[] { 0, -1 });
                }
            }
        }

        // the selected value: a cross through it
        if (mHighlighted != null) {
            RectF c = mViewPortHandler.getContentRect();
            float[] p = toPixel(mHighlighted.getX(), mHighlighted.getY());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.rgb(255, 187, 115));
            mPaint.setStrokeWidth(dp(1f));
            canvas.drawLine(p[0], c.top, p[0], c.bottom, mPaint);
            canvas.drawLine(c.left, p[1], c.right, p[1], mPaint);
        }
    }
}
