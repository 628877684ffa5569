// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart v3), which no
// registry here serves: what the X and Y axes share, i.e. the fixed range (when one is set), the
// limit lines, and whether the axis line, grid lines and labels are drawn. LineChart reads it.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean drawLimitLinesBehindData = false;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private Float axisMinimum;
    private Float axisMaximum;

    public void addLimitLine(LimitLine l) {
        limitLines.add(l);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** Fixes the lower end of the axis range; without it the range starts at the data's minimum. */
    @Deprecated
    public void setAxisMinValue(float min) {
        axisMinimum = min;
    }

    /** Fixes the upper end of the axis range; without it the range ends at the data's maximum. */
    @Deprecated
    public void setAxisMaxValue(float max) {
        axisMaximum = max;
    }

    /** The fixed lower end, or dataMin when none is set. */
    public float getAxisMinimum(float dataMin) {
        // This takes the data's minimum, unlike the library's getter, which takes no argument.
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    /** The fixed upper end, or dataMax when none is set. */
    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}
