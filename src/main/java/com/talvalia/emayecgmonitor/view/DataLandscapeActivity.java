/*
 * Shows one stored ECG record as a landscape strip chart. The record id and the starting gain and
 * speed arrive as intent extras. A background task loads the record and its user from
 * EmRepository, then the UI thread fills the text labels and draws the trace. Samples are scaled
 * by gain, cut into rows that each span the chart's fixed 0 to 1200 x range, and stacked top to
 * bottom over a grid of limit lines built once in initLineChart. Tapping the gain or speed box
 * cycles that scale and redraws; the rotate button closes the screen.
 */
package com.talvalia.emayecgmonitor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers the switch over R.id values in reportClick.
 */
@SuppressLint("NonConstantResourceId")
public class DataLandscapeActivity extends BaseActivity {
    private static final String TAG = "DataLandscapeActivity";
    private Context mContext;
    private EmRepository repository;
    private User user;
    private EcgInfo ecgInfo;
    private TextView reportName, reportTime, reportHr, reportDuration, reportResult, reportRemark, reportGain, reportSpeed;
    private LinearLayout reportGainLl, reportSpeedLl;
    private LineChart reportLinechart;
    private Button toolbarRotateSv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_landscape);
        mContext = this;
        repository = new EmRepository(this);
        initUI();
        // initUI must run first, because the task that loadView posts back to the UI thread writes
        // into the views that initUI binds.
        loadView();
    }

    private void initUI() {
        reportName = findViewById(R.id.report_name);
        reportTime = findViewById(R.id.report_time);
        reportHr = findViewById(R.id.report_hr);
        reportDuration = findViewById(R.id.report_duration);
        reportResult = findViewById(R.id.report_result);
        reportRemark = findViewById(R.id.report_remark);
        reportGain = findViewById(R.id.report_gain);
        reportSpeed = findViewById(R.id.report_speed);
        reportGainLl = findViewById(R.id.report_gain_ll);
        reportSpeedLl = findViewById(R.id.report_speed_ll);

        reportLinechart = findViewById(R.id.report_linechart);
        initLineChart();

        toolbarRotateSv = findViewById(R.id.toolbar_rotate_sv);

        toolbarRotateSv.setOnClickListener(reportClick);
        reportGainLl.setOnClickListener(reportClick);
        reportSpeedLl.setOnClickListener(reportClick);
    }

    /**
     * Both scales are in tenths: 10 means a factor of 1.0, 5 means 0.5 and 20 means 2.0. Gain
     * multiplies the amplitude and speed multiplies the x spacing of samples.
     */
    private int gainScale = 10;
    private int speedScale = 10;
    View.OnClickListener reportClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each box cycles its scale 5 → 10 → 20 → 5 and shows the matching label. A value
            // outside these three, which the intent extras can supply, matches no branch and stays
            // as it is, but the chart is still redrawn.
            switch (view.getId()) {
                case R.id.report_gain_ll:
                    if (gainScale == 5) {
                        gainScale = 10;
                        reportGain.setText(R.string.user_41);
                    } else if (gainScale == 10) {
                        gainScale = 20;
                        reportGain.setText(R.string.user_42);
                    } else if (gainScale == 20) {
                        gainScale = 5;
                        reportGain.setText(R.string.user_40);
                    }
                    setLineChartData();
                    break;
                case R.id.report_speed_ll:
                    if (speedScale == 5) {
                        speedScale = 10;
                        reportSpeed.setText(R.string.user_45);
                    } else if (speedScale == 10) {
                        speedScale = 20;
                        reportSpeed.setText(R.string.user_46);
                    } else if (speedScale == 20) {
                        speedScale = 5;
                        reportSpeed.setText(R.string.user_44);
                    }
                    setLineChartData();
                    break;
                case R.id.toolbar_rotate_sv:
                    finish();
                    break;
            }
        }
    };


    private void loadView() {
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                // With no "param0" extra the id is 0.
                Integer i = getIntent().getIntExtra("param0", 0);
                Log.e(TAG, "run: " + i);
                ecgInfo = repository.ecgInfoById(i);
                // If no record is found, nothing is posted to the UI, so the labels keep their
                // layout text and the chart stays empty.
                if (ecgInfo == null) return;
                user = repository.userById(ecgInfo.userId);

                // These extras override the field defaults before the first draw. Both fall back
                // to 10.
                gainScale = getIntent().getIntExtra("param1", 10);
                speedScale = getIntent().getIntExtra("param2", 10);

                // initView and setLineChartData touch views, so they run on the UI thread.
                AppHandler.postUi(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                        //设置折线图数据
                        setLineChartData();
                    }
                });
            }
        });
    }

    private void initView() {
        reportName.setText(getString(R.string.user_26) + user.nickname);
        reportTime.setText(ecgInfo.time);
        reportHr.setText(ecgInfo.hr + "");
        reportDuration.setText(ecgInfo.duration + "S");
        // "/" stands in for a missing result or remark.
        String result = "/";
        if (ecgInfo.result != null) result = ecgInfo.result;
        reportResult.setText(getText(R.string.user_34) + result);
        String remark = "/";
        if (ecgInfo.remark != null) remark = ecgInfo.remark;
        reportRemark.setText(getText(R.string.user_35) + remark);
        // Gain and speed labels are set only for 5, 10 and 20; any other value leaves the layout's
        // text.
        if (gainScale == 5) {
            reportGain.setText(R.string.user_40);
        } else if (gainScale == 10) {
            reportGain.setText(R.string.user_41);
        } else if (gainScale == 20) {
            reportGain.setText(R.string.user_42);
        }
        if (speedScale == 5) {
            reportSpeed.setText(R.string.user_44);
        } else if (speedScale == 10) {
            reportSpeed.setText(R.string.user_45);
        } else if (speedScale == 20) {
            reportSpeed.setText(R.string.user_46);
        }
    }

    private LineDataSet createLineChartDataSet(List<Float> ecgData) {
        ArrayList<Entry> values = new ArrayList<>(ecgData.size());
        for (int i = 0; i < ecgData.size(); i++) {
            // At speed 10 the samples sit 1 unit apart. At speed 20 they sit 2 units apart and at
            // speed 5 they sit 0.5 units apart. Together with the row length in setLineChartData,
            // this makes every full row span just under 1200 units.
            float x = i * (speedScale * 0.1f);
            Float y = ecgData.get(i);
            values.add(new Entry(x, y));
        }


        LineDataSet set = new LineDataSet(values, "");
        set.setColor(Color.BLACK);
        set.setLineWidth(1f);
        set.setDrawCircles(false);
        // no hole inside the data point circles
        set.setDrawCircleHole(false);
        return set;
    }

    private void setLineChartData() {
        if (ecgInfo == null) return;
        // metadata is a comma-separated list of numbers. Any entry that is not a number makes
        // parseFloat throw. Splitting an empty string yields one empty entry, so a record without
        // samples is taken as no entries, which draws an empty chart.
        String[] datas = ecgInfo.metadata.split(",");
        if (ecgInfo.metadata.isEmpty()) datas = new String[0];
        List<Float> list = new ArrayList<>(datas.length);
        for (int i = 0; i < datas.length; i++) {
            float item = Float.parseFloat(datas[i]);
            // 16384 is taken as the zero level. For example, a sample of 17384 at gain 10 gives
            // 1000 × 1.0 × 0.1 = 100, and adding the 50 offset gives 150.
            item = (item - 16384) * (gainScale * 0.1f);

            item = item * 0.1f;
            // The scaled sample is clamped to ±199 before the +50 offset, so each point falls
            // within -149 to 249 before the row offset is added.
            if (item > 199) item = 199;
            if (item < -199) item = -199;
            item += 50;
            list.add(item);
        }

        List<ILineDataSet> dataSets = new ArrayList<>();
        //每行显示多少个点
        int step = (int) Math.floor(1200f / (speedScale * 0.1f));
        // For example, 3000 samples at speed 10 give a row length of 1200, so there are 3 rows and
        // the last row holds 600 points.
        int lines = (int) Math.ceil(list.size() * 1.0f / step);
        for (int i = 0; i < lines; i++) {
            int start = i * step, end = Math.min((i + 1) * step, list.size());
            List<Float> sub = new ArrayList<>();
            for (int t = start; t < end; t++) {
                // Row i ends with its zero level at (lines - i) × 100, so the first row is drawn
                // highest and the last row sits at 100. With 3 rows, the zero levels are 300, 200
                // and 100.
                sub.add(list.get(t) + (lines - 1 - i) * 100 + 50);
            }
            dataSets.add(createLineChartDataSet(sub));
        }
        LineData lineData = new LineData(dataSets);

        YAxis yAxis = reportLinechart.getAxisLeft();
        yAxis.setAxisMinValue(0);
        // One spare 100-unit band is left on top, so 3 rows give a y range of 0 to 400.
        yAxis.setAxisMaxValue((1 + lines) * 100f);

        XAxis xAxis = reportLinechart.getXAxis();
        xAxis.setAxisMinValue(0);
        // The x range is fixed, so the speed setting changes how many samples fit in a row, not
        // the width of the axis.
        xAxis.setAxisMaxValue(1200);

        ViewGroup.LayoutParams layoutParams = reportLinechart.getLayoutParams();
        layoutParams.width = AppPreference.getScreenHeightNum(mContext);
        // Height is width × (1 + lines) / 12, so one x unit and one y unit take the same number of
        // pixels. For example, with 3 rows the 1200 × 400 range fills a 3:1 view, which keeps the
        // 10-unit grid cells square.
        layoutParams.height = (int) (layoutParams.width * 1d * ((1 + lines) / 12d));
        reportLinechart.setLayoutParams(layoutParams);

        reportLinechart.setData(lineData);
        reportLinechart.invalidate();
    }

    private void initLineChart() {
        // Zoom, drag, scale and tap highlighting are turned off, so the chart shows a fixed,
        // static layout.
        reportLinechart.setPinchZoom(false);
        reportLinechart.setDoubleTapToZoomEnabled(false);
        //禁用拖动
        reportLinechart.setDragEnabled(false);
        //禁用缩放
        reportLinechart.setScaleEnabled(false);
        reportLinechart.setHighlightPerTapEnabled(false);

        XAxis xAxis = reportLinechart.getXAxis();
        //设置限制线绘制在折线图后面
        xAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);

        // 121 vertical lines run from x 0 to 1200, 10 units apart. Every fifth line is wider and
        // uses the line_bac2 colour.
        for (int i = 0; i < 121; i++) {
            LimitLine llXAxis = new LimitLine(i * 10f);
            if ((i % 5) == 0) {
                llXAxis.setLineWidth(1f);
                llXAxis.setLineColor(getResources().getColor(R.color.line_bac2));
            } else {
                llXAxis.setLineWidth(0.5f);
                llXAxis.setLineColor(getResources().getColor(R.color.line_bac));
            }
            xAxis.addLimitLine(llXAxis);
        }

        YAxis leftAxis = reportLinechart.getAxisLeft();
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);

        // 151 horizontal lines run from y 0 to 1500, 10 units apart, with every fifth line drawn
        // wider.
        for (int i = 0; i < 151; i++) {
            LimitLine llYAxis = new LimitLine(i * 10f);
            if ((i % 5) == 0) {
                llYAxis.setLineWidth(1f);
                llYAxis.setLineColor(getResources().getColor(R.color.line_bac2));
            } else {
                llYAxis.setLineWidth(0.5f);
                llYAxis.setLineColor(getResources().getColor(R.color.line_bac));
            }
            leftAxis.addLimitLine(llYAxis);
        }

        // Only the left axis is kept, because it carries the horizontal grid lines.
        reportLinechart.getAxisRight().setEnabled(false);
        reportLinechart.setDescription(null);
        reportLinechart.getLegend().setEnabled(false);

    }

}
