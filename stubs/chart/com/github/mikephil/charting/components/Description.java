// Stand-in for MPAndroidChart (3.0.x API), written for this build from the app's calls; not the library.
package com.github.mikephil.charting.components;

/** The description text of a chart; this build only switches it on and off, and keeps no text. */
public class Description extends ComponentBase {
}
