// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart v3), which no registry
// here serves: the line data sets of a chart, and the range of their values.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;
    private float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
    private float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** The smallest x of all entries; 0 with no entries (as the other three). */
    public float getXMin() {
        // The library keeps these extremes unchanged with no entries, rather than giving 0.
        return xMin <= xMax ? xMin : 0;
    }

    public float getXMax() {
        return xMin <= xMax ? xMax : 0;
    }

    public float getYMin() {
        return yMin <= yMax ? yMin : 0;
    }

    public float getYMax() {
        return yMin <= yMax ? yMax : 0;
    }
}
