// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart v3), which no registry
// here serves: the colour key of the labelled data sets under the chart, which can be switched off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
