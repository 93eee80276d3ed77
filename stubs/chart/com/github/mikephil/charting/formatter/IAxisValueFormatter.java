// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns a position on an axis into its label. */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
