// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.components;

/** The legend of a chart: one colour box and label per item. */
public class Legend extends ComponentBase {
}
