// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Locale;

/**
 * A view that holds chart data and draws it. Subclasses draw their chart type; this class keeps the
 * data, the components, the touch settings and the selected value.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTapEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener;
    /** The selected value, or null. */
    protected Highlight mHighlighted;
    /** in dp */
    protected float mExtraLeftOffset = 0f;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the data to show, clears the selection and redraws. */
    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        if (data != null) {
            notifyDataSetChanged();
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data and the selection; the chart then draws nothing. */
    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    /** Recomputes what the chart derives from its data (value ranges); call after the data changed. */
    public abstract void notifyDataSetChanged();

    public Description getDescription() {
        // The description is only kept: no chart in this stub draws it, while the library draws
        // its text in a corner of the chart.
        return mDescription;
    }

    public Legend getLegend() {
        // Only PieChart draws a legend in this stub, while the library draws it for line and bar
        // charts too.
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Whether a tap selects the value under the finger. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Extra room on the left of the drawing area, in dp. */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    /** Selects the value h (entry e), or clears the selection when h is null, tells the listener and redraws. */
    protected void selectValue(Highlight h, Entry e) {
        mHighlighted = h;
        if (mSelectionListener != null) {
            if (h == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    /** The label of a data value: the set's formatter, else the number with up to one decimal. */
    protected String formatValue(IDataSet<? extends Entry> set, float value, Entry e, int dataSetIndex) {
        IValueFormatter f = set.getValueFormatter();
        if (f != null) {
            return f.getFormattedValue(value, e, dataSetIndex, mViewPortHandler);
        }
        return value == (int) value ? String.valueOf((int) value) : String.format(Locale.getDefault(), "%.1f", value);
    }

    /** dp to pixels */
    protected float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
