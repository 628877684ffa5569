/*
 * Covers the report screen of one stored record and the screens it opens. Before each test, users
 * Ann and Bob and one 30 s, 3000-sample record for Ann are stored, and Ann is made current.
 * Database work runs through background, which queues it on the app's background handler and
 * waits; settle alternates that queue with the main looper so work passed between them finishes
 * before checks. The tests cover remark editing and its results round trip, moving the record to
 * Bob, the landscape chart's layout and values at each gain and speed, a record with no samples,
 * and the written PDF with its viewer, image export and sharing.
 */
package com.talvalia.emayecgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.view.DataLandscapeActivity;
import com.talvalia.emayecgmonitor.view.DataReportActivity;
import com.talvalia.emayecgmonitor.view.HomeActivity;
import com.talvalia.emayecgmonitor.view.LeftReportRemarkActivity;
import com.talvalia.emayecgmonitor.view.PdfShowActivity;
import com.talvalia.emayecgmonitor.view.ReportChangeNameActivity;
import com.talvalia.emayecgmonitor.view.SplashActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import standin.ShadowPdfRenderer;

/** The report of one record and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EmRepository repository = new EmRepository(app);
    private int annId, bobId, recordId;

    /** Runs a call on the app's background thread, where its database work runs. */
    private static <T> T background(Callable<T> call) throws Exception {
        // Exceptions thrown by the call reach the test as ExecutionException, and a task that has
        // not finished after 20 s gives TimeoutException.
        FutureTask<T> task = new FutureTask<>(call);
        AppHandler.postBackground(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Lets the background queue and the main looper run until both rest. */
    private static void settle() throws Exception {
        // Each round waits for an empty background task and then gives the main looper 50 ms, so
        // chains of work that hop between the two threads a few times get to finish.
        for (int i = 0; i < 4; i++) {
            background(() -> null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Ann's record: 3000 samples rising from the baseline 16384 in steps of 20, fifty to a cycle. */
    @Before
    public void syncedRecord() throws Exception {
        // The samples are joined with commas: i = 0 gives 16384, i = 1 gives 16404 and i = 49
        // gives 17364, then i = 50 starts the cycle again at 16384.
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            samples.append(i == 0 ? "" : ",").append(16384 + i % 50 * 20);
        }
        background(() -> {
            repository.insertUsers(Arrays.asList(new User("Ann", "female", "1980-01-01 00:00:00", null, null),
                    new User("Bob", "male", "1975-06-01 00:00:00", null, null)));
            // Ann is taken as the first row and Bob as the second, which relies on allUser listing
            // them in insertion order.
            annId = repository.allUser().get(0).id;
            bobId = repository.allUser().get(1).id;
            repository.insertEcgInfo(Collections.singletonList(new EcgInfo(annId, "2024-03-01 10:00:00", 72, 30,
                    "No abnormalities", null, 1, samples.toString())));
            recordId = repository.ecgInfosByUserId(annId).get(0).id;
            return null;
        });
        // The current user is saved on the test thread after the background task has returned, so
        // annId is already set.
        AppPreference.saveCurrentUserId(app, annId);
    }

    private DataReportActivity openReport() throws Exception {
        // The report reads the record's id from the param0 extra.
        Intent intent = new Intent(app, DataReportActivity.class).putExtra("param0", recordId);
        DataReportActivity report = Robolectric.buildActivity(DataReportActivity.class, intent).setup().get();
        settle();
        return report;
    }

    /** Home's row under the list's header: the first record. */
    private static View homeRow(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.main_lv);
        // This gives null if the row is not laid out, so callers settle first.
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    /** Opens the report as Home does, from the record's row, leaving Home paused behind it. */
    private DataReportActivity openFromHome(ActivityController<HomeActivity> homeController) throws Exception {
        HomeActivity home = homeController.get();
        settle();
        ((ViewGroup) homeRow(home).findViewById(R.id.swipe_content)).getChildAt(0).performClick();
        // Home is paused by hand as leaving it would do, so that resuming it later runs its
        // refresh.
        homeController.pause();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DataReportActivity.class.getName(), opened.getComponent().getClassName());
        DataReportActivity report = Robolectric.buildActivity(DataReportActivity.class, opened).setup().get();
        settle();
        return report;
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen the report has started for a result, checking which one it is. */
    private static <T extends Activity> T forResult(IntentForResult started, Class<T> type) throws Exception {
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Building from the recorded intent hands the screen the extras the report sent.
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        settle();
        return activity;
    }

    /** Hands the result the screen finished with back to the report. */
    private static void returnResult(DataReportActivity report, IntentForResult started, Activity from) throws Exception {
        // The screen must have finished, or it has not yet chosen its result code and data.
        assertTrue(from.isFinishing());
        // receiveResult runs the report's onActivityResult with the code and data the screen
        // finished with.
        shadowOf(report).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    @Test
    public void remarkIsSavedAndShownHereAndOnHome() throws Exception {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        DataReportActivity report = openFromHome(homeController);
        assertEquals(View.GONE, homeRow(homeController.get()).findViewById(R.id.is_remark_iv).getVisibility());
        assertEquals("Name: Ann", text(report, R.id.report_name));
        assertEquals("72 30S 2024-03-01 10:00:00", text(report, R.id.report_hr) + " "
                + text(report, R.id.report_duration) + " " + text(report, R.id.report_time));
        assertEquals("Result: No abnormalities", text(report, R.id.report_result));
        assertEquals("Remark: /", text(report, R.id.report_remark));

        // Leaving the remark screen with Back keeps the record as it was.
        click(report, R.id.report_remark_btn);
        IntentForResult started = shadowOf(report).getNextStartedActivityForResult();
        // A record without a remark sends no param0 text, so the remark screen opens empty.
        assertNull(started.intent.getStringExtra("param0"));
        LeftReportRemarkActivity remark = forResult(started, LeftReportRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.remark_et)).setText("Dropped");
        // Back is expected to finish the screen without sending the typed text back.
        remark.onBackPressed();
        returnResult(report, started, remark);
        assertEquals("Remark: /", text(report, R.id.report_remark));
        // The database is checked as well as the label, so a label changed without saving would
        // still fail.
        assertNull(background(() -> repository.ecgInfoById(recordId)).remark);

        click(report, R.id.report_remark_btn);
        started = shadowOf(report).getNextStartedActivityForResult();
        remark = forResult(started, LeftReportRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.remark_et)).setText("After a run");
        click(remark, R.id.remark_confirm_btn);
        returnResult(report, started, remark);

        assertEquals("Remark: After a run", text(report, R.id.report_remark));
        assertEquals("After a run", background(() -> repository.ecgInfoById(recordId)).remark);
        // The remark screen opens on the saved text next time.
        click(report, R.id.report_remark_btn);
        assertEquals("After a run", shadowOf(report).getNextStartedActivityForResult().intent.getStringExtra("param0"));
        // Home's row marks the record as having a remark when Home shows again.
        homeController.resume();
        settle();
        assertEquals(View.VISIBLE, homeRow(homeController.get()).findViewById(R.id.is_remark_iv).getVisibility());
    }

    @Test
    public void recordMovesToAnotherUserAndLeavesThisUsersHomeList() throws Exception {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        DataReportActivity report = openFromHome(homeController);
        // Home lists Ann's single record before the move, so the drop to 0 later shows the move
        // took effect.
        assertEquals(1, home.homeModels.size());

        click(report, R.id.report_user_btn);
        IntentForResult started = shadowOf(report).getNextStartedActivityForResult();
        // The report passes the record's current owner, Ann, to the user picker in param0.
        assertEquals(annId, started.intent.getIntExtra("param0", 0));
        ReportChangeNameActivity names = forResult(started, ReportChangeNameActivity.class);
        RecyclerView users = names.findViewById(R.id.recycler_view);
        // Adapter position 1 is expected to be Bob's row, and tapping it is expected to finish the
        // picker with that choice.
        users.findViewHolderForAdapterPosition(1).itemView.performClick();
        returnResult(report, started, names);

        assertEquals("Name: Bob", text(report, R.id.report_name));
        assertEquals(bobId, (int) background(() -> repository.ecgInfoById(recordId)).userId);
        // Home drops the record only when it resumes and reloads, which is why the count is read
        // after settle.
        homeController.resume();
        settle();
        assertEquals(0, home.homeModels.size());
    }

    /** The chart's line data: one data set a row. */
    private static LineData chartData(DataLandscapeActivity landscape) throws Exception {
        // The chart's data field is read by reflection so the test can inspect entries.
        Field data = LineChart.class.getDeclaredField("data");
        data.setAccessible(true);
        return (LineData) data.get(landscape.findViewById(R.id.report_linechart));
    }

    /** The chart is laid out as wide as the screen is high, one twelfth of that a row plus one. */
    private void assertChartLaidOut(DataLandscapeActivity landscape, int rows) {
        LineChart chart = landscape.findViewById(R.id.report_linechart);
        // The chart's width is the screen's height. With a height of 1200, for example, 2 rows
        // give a chart of 1200 x 300 and 0 rows give 1200 x 100, under integer division.
        int width = app.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width + " x " + width * (1 + rows) / 12, chart.getWidth() + " x " + chart.getHeight());
    }

    @Test
    public void landscapeDrawsAtTheChosenGainAndSpeedAndItsRowsCycleThem() throws Exception {
        // Gain mode 2 and speed mode 0 are expected to reach the landscape screen as param1 20 and
        // param2 5.
        AppPreference.saveGainMode(app, 2);
        AppPreference.saveSpeedMode(app, 0);
        // The app's start saves the screen size the landscape chart is sized from.
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        DataReportActivity report = openReport();
        click(report, R.id.report_landscape_btn);
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(recordId, intent.getIntExtra("param0", 0));
        assertEquals(20, intent.getIntExtra("param1", 0));
        assertEquals(5, intent.getIntExtra("param2", 0));
        DataLandscapeActivity landscape = Robolectric.buildActivity(DataLandscapeActivity.class, intent).setup().get();
        settle();
        assertEquals("Name: Ann", text(landscape, R.id.report_name));
        assertEquals("20 mm/mV 12.5 mm/s", text(landscape, R.id.report_gain) + " " + text(landscape, R.id.report_speed));
        // 2400 samples a row at 12.5 mm/s: two rows; the top row's baseline is at 200 and a step
        // of 20 rises 4 at 20 mm/mV.
        LineData data = chartData(landscape);
        assertEquals(2, data.getDataSets().size());
        assertChartLaidOut(landscape, 2);
        // The top row's baseline is 200 with two rows and 300 with three below, which is 100 per
        // row.
        assertEquals(200f, data.getDataSets().get(0).getEntryForIndex(0).getY(), 0.01f);
        assertEquals(204f, data.getDataSets().get(0).getEntryForIndex(1).getY(), 0.01f);
        assertEquals(0.5f, data.getDataSets().get(0).getEntryForIndex(1).getX(), 0.01f);

        // Tapping gain moves it from 20 to 5 mm/mV, so the same step of 20 now rises 1 instead of
        // 4.
        click(landscape, R.id.report_gain_ll);
        assertEquals("5 mm/mV", text(landscape, R.id.report_gain));
        assertEquals(201f, chartData(landscape).getDataSets().get(0).getEntryForIndex(1).getY(), 0.01f);
        // Tapping speed moves it from 12.5 to 25 mm/s, which halves the samples a row and doubles
        // the x spacing from 0.5 to 1.
        click(landscape, R.id.report_speed_ll);
        assertEquals("25 mm/s", text(landscape, R.id.report_speed));
        // 1200 samples a row: three rows, the top one's baseline at 300.
        data = chartData(landscape);
        assertEquals(3, data.getDataSets().size());
        assertChartLaidOut(landscape, 3);
        // 3000 samples at 1200 a row fill two rows and half of a third, which still counts as a
        // row.
        assertEquals(300f, data.getDataSets().get(0).getEntryForIndex(0).getY(), 0.01f);
        assertEquals(1f, data.getDataSets().get(0).getEntryForIndex(1).getX(), 0.01f);
    }

    @Test
    public void recordWithoutSamplesGetsAPdfAndAnEmptyChart() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        recordId = background(() -> {
            // This constructor takes the record id first; the record has heart rate 0, duration 0,
            // no result, no remark and an empty sample string.
            repository.insertEcgInfo(Collections.singletonList(new EcgInfo(recordId + 1, annId, "2024-03-02 10:00:00", 0, 0, null, null, 1, "")));
            return recordId + 1;
        });
        DataReportActivity report = openReport();
        click(report, R.id.report_pdf_btn);
        // A PDF must still be produced from a record that holds no samples.
        assertEquals(PdfShowActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        click(report, R.id.report_landscape_btn);
        DataLandscapeActivity landscape = Robolectric.buildActivity(DataLandscapeActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        settle();
        // With no samples the chart gets no data sets, and it is laid out at the height of zero
        // rows, one twelfth of the width.
        assertEquals(0, chartData(landscape).getDataSets().size());
        assertChartLaidOut(landscape, 0);
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void pdfIsWrittenWithTheRecordShownSavedAsAnImageAndShared() throws Exception {
        background(() -> {
            repository.updateEcgInfoRemark(recordId, "After a run");
            return null;
        });
        DataReportActivity report = openReport();
        click(report, R.id.report_pdf_btn);
        Intent shown = shadowOf(report).getNextStartedActivity();
        assertEquals(PdfShowActivity.class.getName(), shown.getComponent().getClassName());
        String path = shown.getStringExtra(PdfShowActivity.CREATEPDFPATH);
        // The PDF is written under the app's private files directory.
        assertTrue(path.startsWith(app.getFilesDir().getAbsolutePath()));
        PdfReader reader = new PdfReader(path);
        String page = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        // "Sex: Female" is expected although the user was stored as "female", so the PDF
        // capitalizes the stored value.
        for (String expected : new String[]{"Name: Ann", "Sex: Female", "HR: 72bpm", "Duration: 30s",
                "Time: 2024-03-01 10:00:00", "No abnormalities", "Remark: After a run"}) {
            assertTrue(expected + " in " + page, page.contains(expected));
        }

        PdfShowActivity pdf = Robolectric.buildActivity(PdfShowActivity.class, shown).setup().get();
        PDFView view = pdf.findViewById(R.id.pdf_view);
        // The viewer reads the file on a worker thread of its own.
        for (int i = 0; i < 500 && view.getPageCount() == 0; i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals(1, view.getPageCount());

        // Saved as an image into the camera folder, and made known to the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar toolbar = pdf.findViewById(R.id.toolbar_pdf_view);
        toolbar.getMenu().performIdentifierAction(R.id.menu_pdf_image, 0);
        settle();
        // The image is expected in the Camera subfolder of DCIM, as the only file there.
        File[] images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, images.length);
        assertTrue(images[0].getName().endsWith(".jpg") && images[0].length() > 0);
        // The saved path must also be handed to the media scanner, so that it shows up in the
        // gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(images[0].getAbsolutePath()));

        // Shared through the app's FileProvider.
        toolbar.getMenu().performIdentifierAction(R.id.menu_pdf_send, 0);
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file travels as a content URI in EXTRA_STREAM of the intent inside the chooser, not
        // as a file path.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.talvalia.emayecgmonitor.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver proves the provider serves the file; every PDF
            // starts with the bytes %PDF.
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }
}
