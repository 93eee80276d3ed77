// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.components;

/** The axis of the x values (vertical in a horizontal bar chart). */
public class XAxis extends AxisBase {

    /** Side of the chart the x labels are drawn on (the left side in a horizontal bar chart for BOTTOM). */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
