// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;
import java.util.Locale;

/**
 * A chart with an x axis and y axes (line and bar charts). It shows a window of the x range (all of
 * it unless a visible range maximum is set), which can be dragged; a tap selects the nearest entry.
 * Zooming is not done by this build: the scale and pinch-zoom settings are kept only.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /** Margin around the drawing area, in dp. */
    private static final float MIN_OFFSET = 15f;

    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected boolean mDragEnabled = true;
    protected boolean mScaleEnabled = true;
    protected boolean mPinchZoom = false;
    /**
     * The grid background is on by default in this stub, while the library leaves it off by
     * default.
     */
    protected boolean mDrawGridBackground = true;
    protected boolean mAutoScaleMinMaxEnabled = false;
    protected boolean mHighlightPerDragEnabled = true;
    protected float mVisibleXRangeMaximum = Float.MAX_VALUE;
    protected float mVisibleXRangeMinimum = 0f;

    /** The x range of the axis. */
    protected float mXMin = 0f;
    protected float mXMax = 1f;
    /** The y range of the axis. */
    protected float mYMin = 0f;
    protected float mYMax = 1f;
    /** The lowest visible x and the width of the visible x range. */
    protected float mLowX = -Float.MAX_VALUE;
    protected float mVisibleRange = 1f;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mTouchMoved;
    /** The entry found by the last highlightAt. */
    private Entry mTouchedEntry;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Whether the drawing area is filled with a light grey. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        // This setting is only stored here, and the y range always comes from all the data. In the
        // library, turning it on refits y to the visible entries.
        mAutoScaleMinMaxEnabled = enabled;
    }

    /** Whether moving the finger selects values when the chart cannot be dragged. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** At most this much of the x range is shown at once; the rest is reached by dragging. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        updateViewPort();
        invalidate();
    }

    /** At least this much of the x range stays visible when zooming in. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        setVisibleXRangeMinimum(minXRange);
        setVisibleXRangeMaximum(maxXRange);
    }

    /** Moves the visible window so that it starts at xValue (as far as the data allows). */
    public void moveViewToX(float xValue) {
        mLowX = xValue;
        updateViewPort();
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        calcMinMax();
        updateViewPort();
    }

    /** Takes the axis ranges from the data: the left axis minimum and space-top setting apply to y. */
    protected void calcMinMax() {
        setXRange(mData.getXMin(), mData.getXMax());
        boolean empty = mData.getYMin() > mData.getYMax();
        boolean customMin = mAxisLeft.isAxisMinCustom();
        float min = customMin ? mAxisLeft.getAxisMinimum() : (empty ? 0f : mData.getYMin());
        float max = Math.max(min, empty ? 0f : mData.getYMax());
        float range = max - min;
        if (range == 0f) {
            max += 1f;
            if (!customMin) {
                min -= 1f;
            }
            range = max - min;
        }
        // The space below is a fixed tenth of the range, and a custom axis maximum is not applied.
        // The library takes both from the axis settings.
        mYMin = customMin ? min : min - range * 0.1f;
        mYMax = max + range * mAxisLeft.getSpaceTop() / 100f;
    }

    protected void setXRange(float min, float max) {
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        if (min == max) {
            min -= 1f;
            max += 1f;
        }
        mXMin = min;
        mXMax = max;
    }

    private void updateViewPort() {
        mVisibleRange = Math.min(mXMax - mXMin, mVisibleXRangeMaximum);
        if (mVisibleRange <= 0f) {
            mVisibleRange = mXMax - mXMin;
        }
        mLowX = Math.max(mXMin, Math.min(mLowX, mXMax - mVisibleRange));
    }

    /** Pixel position of the value (x, y) in the drawing area. */
    protected float[] toPixel(float x, float y) {
        RectF c = mViewPortHandler.getContentRect();
        return new float[] { c.left + (x - mLowX) / mVisibleRange * c.width(),
                c.bottom - (y - mYMin) / (mYMax - mYMin) * c.height() };
    }

    /** The value (x, y) at a pixel position. */
    protected float[] toValues(float px, float py) {
        RectF c = mViewPortHandler.getContentRect();
        return new float[] { mLowX + (px - c.left) / c.width() * mVisibleRange,
                mYMin + (c.bottom - py) / c.height() * (mYMax - mYMin) };
    }

    /** How far the window moves in x when the content is dragged by (dx, dy) pixels. */
    protected float pixelDeltaToX(float dx, float dy) {
        return -dx / mViewPortHandler.getContentRect().width() * mVisibleRange;
    }

    /** Draws the data sets in the drawing area. */
    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        calculateOffsets();
        RectF c = mViewPortHandler.getContentRect();
        if (c.width() <= 0f || c.height() <= 0f) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mPaint);
        }
        float highX = mLowX + mVisibleRange;
        // Every position except BOTTOM puts the x axis at the top, including BOTH_SIDED and the
        // inside positions, which the library draws differently.
        float xEdge = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mYMin : mYMax;
        float[] xPos = labelPositions(mXAxis, mLowX, highX, mVisibleRange);
        float[] yPos = labelPositions(mAxisLeft, mYMin, mYMax, mYMax - mYMin);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (float x : xPos) {
                drawLine(canvas, toPixel(x, mYMin), toPixel(x, mYMax));
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            drawLine(canvas, toPixel(mLowX, xEdge), toPixel(highX, xEdge));
        }
        // Both y axes share the left axis range and label positions. In the library, each y axis
        // has its own range from the data sets that depend on it.
        for (YAxis axis : new YAxis[] { mAxisLeft, mAxisRight }) {
            if (!axis.isEnabled()) {
                continue;
            }
            float yEdge = axis == mAxisLeft ? mLowX : highX;
            if (axis.isDrawGridLinesEnabled()) {
                for (float y : yPos) {
                    drawLine(canvas, toPixel(mLowX, y), toPixel(highX, y));
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                drawLine(canvas, toPixel(yEdge, mYMin), toPixel(yEdge, mYMax));
            }
        }

        drawData(canvas);

        if (drawsLabels(mXAxis)) {
            int[] dir = outward(toPixel(mLowX, xEdge), toPixel(mLowX, xEdge == mYMin ? mYMax : mYMin));
            applyTextStyle(mXAxis);
            for (int i = 0; i < xPos.length; i++) {
                drawTextBeside(canvas, axisLabel(mXAxis, xPos, i), toPixel(xPos[i], xEdge), dir);
            }
        }
        for (YAxis axis : new YAxis[] { mAxisLeft, mAxisRight }) {
            if (!drawsLabels(axis)) {
                continue;
            }
            float yEdge = axis == mAxisLeft ? mLowX : highX;
            int[] dir = outward(toPixel(yEdge, mYMin), toPixel(yEdge == mLowX ? highX : mLowX, mYMin));
            applyTextStyle(axis);
            for (int i = 0; i < yPos.length; i++) {
                drawTextBeside(canvas, axisLabel(axis, yPos, i), toPixel(yEdge, yPos[i]), dir);
            }
        }
    }

    /** Sets the drawing area: the margin, the extra left offset and room for the axis labels. */
    private void calculateOffsets() {
        RectF c = mViewPortHandler.getContentRect();
        // first the whole view, only to find on which side each axis puts its labels
        c.set(0f, 0f, getWidth(), getHeight());
        float pad = dp(MIN_OFFSET);
        float[] offsets = { pad + dp(mExtraLeftOffset), pad, pad, pad };
        if (drawsLabels(mXAxis)) {
            float xEdge = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mYMin : mYMax;
            int[] dir = outward(toPixel(mXMin, xEdge), toPixel(mXMin, xEdge == mYMin ? mYMax : mYMin));
            addLabelSpace(offsets, mXAxis, labelPositions(mXAxis, mXMin, mXMax, mVisibleRange), dir);
        }
        for (YAxis axis : new YAxis[] { mAxisLeft, mAxisRight }) {
            if (drawsLabels(axis)) {
                float yEdge = axis == mAxisLeft ? mLowX : mLowX + mVisibleRange;
                int[] dir = outward(toPixel(yEdge, mYMin), toPixel(yEdge == mLowX ? mLowX + mVisibleRange : mLowX, mYMin));
                addLabelSpace(offsets, axis, labelPositions(axis, mYMin, mYMax, mYMax - mYMin), dir);
            }
        }
        c.set(offsets[0], offsets[1], getWidth() - offsets[2], getHeight() - offsets[3]);
    }

    /** Adds the room the labels need to the offset (left, top, right, bottom) of their side. */
    private void addLabelSpace(float[] offsets, AxisBase axis, float[] positions, int[] dir) {
        applyTextStyle(axis);
        float width = 0f;
        for (int i = 0; i < positions.length; i++) {
            width = Math.max(width, mTextPaint.measureText(axisLabel(axis, positions, i)));
        }
        float gap = dp(4f);
        if (dir[0] < 0) {
            offsets[0] += width + gap;
        } else if (dir[0] > 0) {
            offsets[2] += width + gap;
        } else if (dir[1] < 0) {
            offsets[1] += mTextPaint.getTextSize() + gap;
        } else {
            offsets[3] += mTextPaint.getTextSize() + gap;
        }
    }

    private boolean drawsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    /** Sign of the direction from 'to' towards 'from' in x and y. */
    private int[] outward(float[] from, float[] to) {
        return new int[] { (int) Math.signum(from[0] - to[0]), (int) Math.signum(from[1] - to[1]) };
    }

    private void applyTextStyle(AxisBase axis) {
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextSize(dp(axis.getTextSize()));
    }

    /**
     * Label positions in [min, max]: a round step of about span / label count, at least the granularity
     * when that is on.
     */
    private float[] labelPositions(AxisBase axis, float min, float max, float span) {
        if (!(max > min) || !(span > 0f)) {
            return new float[0];
        }
        double step = span / axis.getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double digit = step / magnitude;
        step = (digit <= 1 ? 1 : digit <= 2 ? 2 : digit <= 5 ? 5 : 10) * magnitude;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) {
            step = axis.getGranularity();
        }
        double first = Math.ceil(min / step) * step;
        int count = Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1);
        float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = (float) (first + i * step);
        }
        return positions;
    }

    /** The label at positions[i]: the axis formatter, else the number with as many decimals as the step needs. */
    private String axisLabel(AxisBase axis, float[] positions, int i) {
        IAxisValueFormatter f = axis.getValueFormatter();
        if (f != null) {
            return f.getFormattedValue(positions[i], axis);
        }
        float step = positions.length > 1 ? positions[1] - positions[0] : 1f;
        int decimals = step >= 1f ? 0 : (int) Math.ceil(-Math.log10(step));
        return String.format(Locale.getDefault(), "%." + decimals + "f", positions[i]);
    }

    private void drawLine(Canvas canvas, float[] a, float[] b) {
        canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
    }

    /** Draws text next to the point pt, on the side given by the direction dir, with mTextPaint. */
    protected void drawTextBeside(Canvas canvas, String text, float[] pt, int[] dir) {
        float gap = dp(4f);
        float size = mTextPaint.getTextSize();
        mTextPaint.setTextAlign(dir[0] < 0 ? Paint.Align.RIGHT : dir[0] > 0 ? Paint.Align.LEFT : Paint.Align.CENTER);
        float y = dir[1] > 0 ? pt[1] + gap + size : dir[1] < 0 ? pt[1] - gap : pt[1] + size / 3f;
        canvas.drawText(text, pt[0] + dir[0] * gap, y, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mTouchMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTouchMoved && Math.hypot(event.getX() - mDownX, event.getY() - mDownY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    break;
                }
                mTouchMoved = true;
                if (mDragEnabled && mVisibleRange < mXMax - mXMin) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    mLowX += pixelDeltaToX(event.getX() - mLastX, event.getY() - mLastY);
                    updateViewPort();
                    invalidate();
                } else if (mHighlightPerDragEnabled) {
                    Highlight h = highlightAt(event.getX(), event.getY());
                    if (h != null && !h.equalTo(mHighlighted)) {
                        selectValue(h, mTouchedEntry);
                    }
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            // Dragging stops when the finger lifts, while the library by default keeps scrolling
            // with deceleration after a fling.
            case MotionEvent.ACTION_UP:
                if (!mTouchMoved && mHighlightPerTapEnabled) {
                    // a tap on the selected value, or where there is none, clears the selection
                    Highlight h = highlightAt(event.getX(), event.getY());
                    if (h == null || h.equalTo(mHighlighted)) {
                        selectValue(null, null);
                    } else {
                        selectValue(h, mTouchedEntry);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** The entry nearest to a pixel position, nearest in x first and then in y; null if there is none. */
    private Highlight highlightAt(float px, float py) {
        float[] v = toValues(px, py);
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            IDataSet<? extends Entry> set = sets.get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float dx = Math.abs(e.getX() - v[0]);
                float dy = Math.abs(e.getY() - v[1]);
                // Any distance counts, so a touch always finds an entry if one exists. The library
                // ignores entries beyond its maximum highlight distance.
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), e.getY(), i);
                    mTouchedEntry = e;
                }
            }
        }
        return best;
    }
}
