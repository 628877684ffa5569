// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart v3), which no registry
// here serves: a plain View that draws its line data sets and the limit lines of its axes within
// the axis ranges (the fixed ones, else the data's own), plus the axis lines, a few grid lines and
// labels and the legend where these are left on. It takes no touch input, so the setters for
// zooming, dragging and highlighting keep nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

/**
 * A plain View that paints the line data, the axes, their limit lines, the grid and the legend in
 * onDraw, from the settings kept in its axis and legend objects, whereas MPAndroidChart's chart is
 * a ViewGroup that also handles touch.
 */
public class LineChart extends View {

    private static final int LABEL_STEPS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
    }

    /**
     * This setter and the next four keep nothing, since the stub takes no touch input, whereas
     * MPAndroidChart's chart zooms, drags and highlights on touch according to them.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The app passes null, for no description text; the stand-in draws none in any case. */
    public void setDescription(Description desc) {
    }

    public void setData(LineData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing at all is drawn, whereas MPAndroidChart's chart shows its no-data
        // text instead.
        if (data == null) return;

        float textHeight = textPaint.getTextSize() * 1.5f;
        float labelWidth = textPaint.getTextSize() * 3;
        content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) content.left += labelWidth;
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) content.right -= labelWidth;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) content.bottom -= textHeight;
        if (legend.isEnabled()) content.bottom -= textHeight;
        if (content.width() <= 0 || content.height() <= 0) return;

        float[] x = {xAxis.getAxisMinimum(data.getXMin()), xAxis.getAxisMaximum(data.getXMax())};
        float[] left = {axisLeft.getAxisMinimum(data.getYMin()), axisLeft.getAxisMaximum(data.getYMax())};
        float[] right = {axisRight.getAxisMinimum(data.getYMin()), axisRight.getAxisMaximum(data.getYMax())};

        boolean[] behind = {xAxis.isDrawLimitLinesBehindDataEnabled(),
                axisLeft.isDrawLimitLinesBehindDataEnabled(), axisRight.isDrawLimitLinesBehindDataEnabled()};
        drawLimitLines(canvas, x, left, right, behind, true);
        drawGridLines(canvas, x, left, right);
        drawDataSets(canvas, x, left);
        drawLimitLines(canvas, x, left, right, behind, false);
        drawAxisLinesAndLabels(canvas, x, left, right);
        drawLegend(canvas);
    }

    private float toPixelX(float value, float[] range) {
        return content.left + (value - range[0]) / span(range) * content.width();
    }

    private float toPixelY(float value, float[] range) {
        return content.bottom - (value - range[0]) / span(range) * content.height();
    }

    private static float span(float[] range) {
        return range[1] != range[0] ? range[1] - range[0] : 1f;
    }

    private static boolean inRange(float value, float[] range) {
        return value >= Math.min(range[0], range[1]) && value <= Math.max(range[0], range[1]);
    }

    private void drawLimitLines(Canvas canvas, float[] x, float[] left, float[] right,
                                boolean[] behind, boolean behindPass) {
        if (xAxis.isEnabled() && behind[0] == behindPass) {
            for (LimitLine l : xAxis.getLimitLines()) {
                if (!inRange(l.getLimit(), x)) continue;
                float px = toPixelX(l.getLimit(), x);
                setLinePaint(l.getLineColor(), l.getLineWidth());
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
        }
        YAxis[] axes = {axisLeft, axisRight};
        float[][] ranges = {left, right};
        for (int a = 0; a < 2; a++) {
            if (!axes[a].isEnabled() || behind[a + 1] != behindPass) continue;
            for (LimitLine l : axes[a].getLimitLines()) {
                if (!inRange(l.getLimit(), ranges[a])) continue;
                float py = toPixelY(l.getLimit(), ranges[a]);
                setLinePaint(l.getLineColor(), l.getLineWidth());
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
        }
    }

    private void drawGridLines(Canvas canvas, float[] x, float[] left, float[] right) {
        setLinePaint(Color.LTGRAY, 0.5f);
        // Grid lines and labels fall at six evenly spaced points of the range (fractions 0, 1/5 up
        // to 1), whereas MPAndroidChart chooses rounded label values from the axis's label count.
        for (int i = 0; i <= LABEL_STEPS; i++) {
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                float px = content.left + content.width() * i / LABEL_STEPS;
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
            if ((axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled())
                    || (axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled())) {
                float py = content.bottom - content.height() * i / LABEL_STEPS;
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
        }
    }

    private void drawDataSets(Canvas canvas, float[] x, float[] y) {
        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : data.getDataSets()) {
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toPixelX(e.getX(), x), py = toPixelY(e.getY(), y);
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            setLinePaint(set.getColor(), set.getLineWidth());
            canvas.drawPath(path, linePaint);
            if (!set.isDrawCirclesEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toPixelX(e.getX(), x), py = toPixelY(e.getY(), y);
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(set.getColor());
                canvas.drawCircle(px, py, 4 * density, linePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    linePaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, 2 * density, linePaint);
                }
            }
        }
        canvas.restore();
    }

    private void drawAxisLinesAndLabels(Canvas canvas, float[] x, float[] left, float[] right) {
        setLinePaint(Color.GRAY, 1f);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        }
        for (int i = 0; i <= LABEL_STEPS; i++) {
            float f = (float) i / LABEL_STEPS;
            if (labelsOn(xAxis)) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(x, f), content.left + content.width() * f,
                        content.bottom + textPaint.getTextSize() * 1.2f, textPaint);
            }
            float py = content.bottom - content.height() * f + textPaint.getTextSize() / 3;
            if (labelsOn(axisLeft)) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(left, f), content.left - 4 * density, py, textPaint);
            }
            if (labelsOn(axisRight)) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label(right, f), content.right + 4 * density, py, textPaint);
            }
        }
    }

    private static boolean labelsOn(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private static String label(float[] range, float fraction) {
        float v = range[0] + (range[1] - range[0]) * fraction;
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.US, "%.1f", v);
    }

    /** A square of each labelled data set's colour followed by its label, along the bottom. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        float size = textPaint.getTextSize();
        float px = getPaddingLeft(), py = getHeight() - getPaddingBottom() - size * 0.25f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            linePaint.setColor(set.getColor());
            canvas.drawRect(px, py - size, px + size, py, linePaint);
            px += size * 1.5f;
            canvas.drawText(set.getLabel(), px, py, textPaint);
            px += textPaint.measureText(set.getLabel()) + size;
        }
    }

    /** A stroke of the colour and the width in dp. */
    private void setLinePaint(int color, float widthDp) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(widthDp * density);
    }
}
