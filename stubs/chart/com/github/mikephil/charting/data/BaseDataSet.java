// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** The style part of a data set: label, colours and how its values are labelled. */
public abstract class BaseDataSet<T extends Entry> implements IDataSet<T> {

    private final String mLabel;
    private int[] mColors = { Color.rgb(140, 234, 255) };
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    private IValueFormatter mValueFormatter;
    private float mValueTextSize = 17f;

    public BaseDataSet(String label) {
        mLabel = label;
    }

    /** Recomputes the value range after the entries changed. */
    public void notifyDataSetChanged() {
        calcMinMax();
    }

    protected abstract void calcMinMax();

    /** One colour for the whole set. */
    public void setColor(int color) {
        mColors = new int[] { color };
    }

    /** Colours used in turn (per entry, or per part of a stacked bar). */
    public void setColors(int... colors) {
        mColors = colors;
    }

    @Override
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    /** Whether the icons of the entries are drawn; the entries of this build carry no icons. */
    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        // Null when unset in this stub, unlike MPAndroidChart, which returns its default
        // formatter.
        return mValueFormatter;
    }

    @Override
    public void setValueTextSize(float size) {
        // Kept in dp here; MPAndroidChart converts to pixels.
        mValueTextSize = size;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }
}
