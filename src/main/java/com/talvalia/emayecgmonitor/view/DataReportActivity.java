/*
 * Shows one ECG record and its user. A background task loads both, and the UI thread then draws
 * them; every button is ignored until that load has set ecgInfo. Remark and owner changes come
 * back through onActivityResult. Each is written to the repository off the UI thread, copied into
 * the in-memory record, redrawn, and announced to the home list by a local broadcast. The PDF path
 * first copies a bundled font into internal files if it is not there yet, fills PM10PdfUtil's text
 * fields and samples on a worker, and then opens the file in PdfShowActivity.
 */
package com.talvalia.emayecgmonitor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.base.BaseActivity;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.DateUtils;
import com.talvalia.emayecgmonitor.utils.EmLocalBrodacast;
import com.talvalia.emayecgmonitor.utils.pdftoimage.PM10PdfUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Portrait report of one record, whose id arrives in "param0". From here the remark is edited, the
 * record is moved to another user, the wave is opened in landscape and the PDF report is written.
 */
@SuppressLint("NonConstantResourceId")
public class DataReportActivity extends BaseActivity {
    /**
     * onActivityResult uses these request codes to tell the remark editor's reply from the user
     * chooser's.
     */
    private static final int REQUEST_REMARK = 1;
    private static final int REQUEST_NAME = 2;
    private Context mContext;
    private EmRepository repository;
    /**
     * Owner of ecgInfo, read again whenever the record is moved; initView and createPdf read its
     * nickname, gender and birthday.
     */
    private User user;
    /**
     * Written by loadView on the background thread and read by the click handlers on the UI
     * thread; it stays null when the id matches no record.
     */
    private EcgInfo ecgInfo;
    private TextView reportName, reportTime, reportHr, reportDuration, reportResult, reportRemark;
    private Button reportRemarkBtn, reportUserBtn, reportLandscapeBtn, reportPdfBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report);
        mContext = this;
        repository = new EmRepository(this);
        initUI();
        // initUI must run first, because loadView's UI callback writes into the views it looks up.
        loadView();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar_data_report);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up closes the screen like Back; edits were already saved when their results came
                // back.
                finish();
            }
        });
        reportName = findViewById(R.id.report_name);
        reportTime = findViewById(R.id.report_time);
        reportHr = findViewById(R.id.report_hr);
        reportDuration = findViewById(R.id.report_duration);
        reportResult = findViewById(R.id.report_result);
        reportRemark = findViewById(R.id.report_remark);
        reportRemarkBtn = findViewById(R.id.report_remark_btn);
        reportUserBtn = findViewById(R.id.report_user_btn);
        reportLandscapeBtn = findViewById(R.id.report_landscape_btn);
        reportPdfBtn = findViewById(R.id.report_pdf_btn);

        reportRemarkBtn.setOnClickListener(reportClick);
        reportUserBtn.setOnClickListener(reportClick);
        reportLandscapeBtn.setOnClickListener(reportClick);
        reportPdfBtn.setOnClickListener(reportClick);
    }

    View.OnClickListener reportClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing to act on until the record has loaded.
            if (ecgInfo == null) return;
            switch (view.getId()) {
                case R.id.report_user_btn:
                    Intent nameIntent = new Intent(mContext, ReportChangeNameActivity.class);
                    nameIntent.putExtra("param0", ecgInfo.userId.intValue());
                    // The reply is handled in onActivityResult under REQUEST_NAME, which reads the
                    // chosen id from name_action.
                    startActivityForResult(nameIntent, REQUEST_NAME);
                    break;
                case R.id.report_remark_btn:
                    Intent remarkIntent = new Intent(mContext, LeftReportRemarkActivity.class);
                    // The editor starts from the current remark, which is null for a record
                    // without one.
                    remarkIntent.putExtra("param0", ecgInfo.remark);
                    startActivityForResult(remarkIntent, REQUEST_REMARK);
                    break;
                case R.id.report_landscape_btn:
                    // Settings keep gain and speed as modes 0/1/2; the landscape screen takes the
                    // scales 5/10/20 that the labels user_40..42 and user_44..46 pair with them.
                    Intent landscapeIntent = new Intent(mContext, DataLandscapeActivity.class);
                    landscapeIntent.putExtra("param0", ecgInfo.id.intValue());
                    // Each mode step doubles the scale: mode 0 gives 5 << 0 = 5, mode 1 gives 5 <<
                    // 1 = 10 and mode 2 gives 20.
                    landscapeIntent.putExtra("param1", 5 << AppPreference.getGainMode(mContext));
                    landscapeIntent.putExtra("param2", 5 << AppPreference.getSpeedMode(mContext));
                    startActivity(landscapeIntent);
                    break;
                case R.id.report_pdf_btn:
                    createPdf();
                    break;
            }
        }
    };

    private void loadView() {
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                // A missing extra gives 0, which is then looked up like any other id.
                int i = getIntent().getIntExtra("param0", 0);
                ecgInfo = repository.ecgInfoById(i);
                // With no record found, the views stay empty and ecgInfo stays null, so the
                // buttons keep doing nothing.
                if (ecgInfo == null) return;
                user = repository.userById(ecgInfo.userId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
            }
        });
    }

    private void initView() {
        reportName.setText(getString(R.string.user_26) + user.nickname);
        reportTime.setText(ecgInfo.time);
        // Appending "" turns the number into text; a plain int passed to setText would be taken as
        // a resource id.
        reportHr.setText(ecgInfo.hr + "");
        // The duration is shown in seconds with an "S" suffix, e.g. 30 becomes "30S".
        reportDuration.setText(ecgInfo.duration + "S");
        // A missing result or remark is shown as "/" after its label from resources.
        String result = "/";
        if (ecgInfo.result != null) result = ecgInfo.result;
        reportResult.setText(getText(R.string.user_34) + result);
        String remark = "/";
        if (ecgInfo.remark != null) remark = ecgInfo.remark;
        reportRemark.setText(getText(R.string.user_35) + remark);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both request codes, a cancelled or empty reply leaves the record unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_REMARK) {
            // Null when the editor set no remark_action; null is then stored and shown as "/".
            final String remark = data.getStringExtra("remark_action");
            AppHandler.postBackground(new Runnable() {
                @Override
                public void run() {
                    // The database is written before the in-memory copy, so the redraw below shows
                    // what was stored.
                    repository.updateEcgInfoRemark(ecgInfo.id, remark);
                    ecgInfo.remark = remark;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView();
                            // Home's row shows whether the record has a remark.
                            EmLocalBrodacast.sendUpdateHomeList(LocalBroadcastManager.getInstance(mContext));
                        }
                    });
                }
            });
        } else if (requestCode == REQUEST_NAME) {
            // The default is the current owner, so a reply without name_action writes back the
            // same id.
            final int newUserId = data.getIntExtra("name_action", ecgInfo.userId);
            AppHandler.postBackground(new Runnable() {
                @Override
                public void run() {
                    repository.updateEcgInfoUserId(ecgInfo.id, newUserId);
                    ecgInfo.userId = newUserId;
                    // The new owner is read again so that the name line and any later PDF use that
                    // user.
                    user = repository.userById(newUserId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView();
                            // The record left the list of the user it belonged to.
                            EmLocalBrodacast.sendUpdateHomeList(LocalBroadcastManager.getInstance(mContext));
                        }
                    });
                }
            });
        }
    }

    /**
     * Writes the report of this record into the app's files and opens it. iText needs the font as a
     * file, so the asset is copied there the first time.
     */
    private void createPdf() {
        // All file work and PDF building run on the background handler; only the final
        // startActivity goes back to the UI thread.
        AppHandler.postBackground(new Runnable() {
            @Override
            public void run() {
                PM10PdfUtil pdfUtil = new PM10PdfUtil();
                // Kept in internal files, so later reports skip the copy.
                File font = new File(getFilesDir(), "WQY_ZH.ttf");
                if (!font.exists()) {
                    try {
                        // A failed copy is only logged; the report is still built with this path.
                        copyAsset("WQY_ZH.ttf", font);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                pdfUtil.fontName = font.getAbsolutePath();
                // One file per record id, e.g. ECG_Report_12.pdf for id 12, so building the report
                // again overwrites the earlier file.
                final File pdf = new File(getFilesDir(), "ECG_Report_" + ecgInfo.id + ".pdf");
                pdfUtil.fileName = pdf.getAbsolutePath();
                pdfUtil.message_1 = getString(R.string.user_26) + user.nickname;
                // Any gender other than "female", null included, takes the register_4 label.
                pdfUtil.message_2 = "Sex: " + getString("female".equals(user.gender) ? R.string.register_5 : R.string.register_4);
                pdfUtil.message_3 = "Age: " + DateUtils.getAgeFromBirthTime(
                        DateUtils.dateWithDateString(DateUtils.FORMAT_DATE_TIME_02, user.birthday));
                pdfUtil.message_4 = "HR: " + ecgInfo.hr + "bpm";
                pdfUtil.message_5 = "Duration: " + ecgInfo.duration + "s";
                pdfUtil.message_6 = "Time: " + ecgInfo.time;
                // Three entries: the result label, the result or "/", and the remark label joined
                // with the remark or "/".
                pdfUtil.resultStringArray = new String[]{getString(R.string.user_34),
                        ecgInfo.result == null ? "/" : ecgInfo.result,
                        getString(R.string.user_35) + (ecgInfo.remark == null ? "/" : ecgInfo.remark)};
                // metadata holds the raw samples as comma-separated integers; a record without
                // samples has none, where splitting would yield one empty entry.
                String[] datas = ecgInfo.metadata.split(",");
                if (ecgInfo.metadata.isEmpty()) datas = new String[0];
                short[] data = new short[datas.length];
                for (int i = 0; i < datas.length; i++) {
                    // Each value is parsed as an int and cut to 16 bits, so 70000 becomes 70000 -
                    // 65536 = 4464; a non-numeric entry throws NumberFormatException on the
                    // worker, and no PDF is opened.
                    data[i] = (short) Integer.parseInt(datas[i]);
                }
                // Writes the file synchronously, so the viewer below starts only after the file is
                // complete.
                pdfUtil.createPDFFileWithData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext, PdfShowActivity.class);
                        intent.putExtra(PdfShowActivity.CREATEPDFPATH, pdf.getAbsolutePath());
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Copies the asset in 8 KB chunks; read returns -1 at the end of the stream, which ends the
     * loop.
     */
    private void copyAsset(String name, File to) throws IOException {
        InputStream in = getAssets().open(name);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }
}
