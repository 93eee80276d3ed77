// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

/** A data set drawn as the slices of a pie. */
public interface IPieDataSet extends IDataSet<PieEntry> {
}
