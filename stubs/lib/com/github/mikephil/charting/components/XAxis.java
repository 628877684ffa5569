// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart v3), which no registry
// here serves: the horizontal axis, drawn at the bottom of the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
