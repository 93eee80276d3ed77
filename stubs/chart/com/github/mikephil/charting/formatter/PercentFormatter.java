// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Locale;

/** Shows a value as a percentage with one decimal, e.g. "66.7 %". */
public class PercentFormatter implements IValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return String.format(Locale.getDefault(), "%.1f %%", value);
    }
}
