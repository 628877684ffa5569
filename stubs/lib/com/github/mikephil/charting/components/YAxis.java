// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart v3), which no registry
// here serves: a vertical axis, on the left or the right side of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
