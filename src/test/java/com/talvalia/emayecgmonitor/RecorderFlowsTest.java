/*
 * Runs the Home sync and the Settings read, write and clear flows against the Recorder class
 * installed as a Robolectric shadow, whose records list and fields each test sets up and then
 * inspects. Setup grants location permissions, turns location and GPS on, clears the download
 * state held in the AppReferenceValue singleton, which survives between tests, and stores one
 * current user. The until helper advances the main looper's clock in steps while the link threads
 * run in real time. awaitHud and choose build on it to wait for progress dialogs and to pick
 * dialog list items.
 */
package com.talvalia.emayecgmonitor;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppReferenceValue;
import com.talvalia.emayecgmonitor.view.HomeActivity;
import com.talvalia.emayecgmonitor.view.LeftSettingActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Recorder;

/** The recorder's four flows, driven from Home and Settings against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recorder.Link.class)
public class RecorderFlowsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Location access is granted and enabled here so the screens go on to the recorder; the
        // last test turns location off to check the prompt.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Resetting both values stops a download mode left over from an earlier test, such as the
        // five-tap refetch, from changing this test's sync.
        AppReferenceValue.getInstance().setDownloadType(0);
        AppReferenceValue.getInstance().setDownloadTypeCounter(0);
        // A one-element array lets the thread's lambda hand the id back, since a lambda cannot
        // assign a local variable.
        int[] id = new int[1];
        Thread thread = new Thread(() -> {
            EmRepository repository = new EmRepository(app);
            repository.insertUsers(Collections.singletonList(new User("Ann", "female", "1980-01-01 00:00:00", null, null)));
            id[0] = repository.allUser().get(0).id;
        });
        thread.start();
        // Joining before reading id[0] ensures the user row exists and its id is set before it is
        // saved as current.
        thread.join();
        AppPreference.saveCurrentUserId(app, id[0]);
    }

    @Test
    public void syncStoresAndListsNewRecordsThenHasNoNewData() throws Exception {
        Recorder recorder = twoRecords();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.main_connect_device).performClick();
        // Both records' heart rates, lengths and findings are expected in the list; the lengths
        // are 10S and 12S for 2500 and 3000 samples.
        until(() -> texts(home.findViewById(R.id.main_lv)).containsAll(asList("72bpm", "10S",
                "No abnormalities", "48bpm", "12S", "Bradycardia,Arrhythmia")));
        // A sync marks each record it downloads as sent, which is what makes the second sync below
        // find nothing new.
        assertTrue(recorder.records.get(0).sent && recorder.records.get(1).sent);

        home.findViewById(R.id.main_connect_device).performClick();
        awaitHud("No new data");
    }

    @Test
    public void fiveTapsOnVersionFetchEveryRecordAgain() throws Exception {
        Recorder recorder = twoRecords();
        // All records are marked sent first, so they can only reach the list through the refetch
        // the five taps turn on.
        recorder.records.forEach(record -> record.sent = true);
        HomeActivity home = start(HomeActivity.class);
        for (int i = 0; i < 5; i++) {
            home.findViewById(R.id.txt_version).performClick();
        }
        home.findViewById(R.id.main_connect_device).performClick();
        until(() -> texts(home.findViewById(R.id.main_lv)).containsAll(asList("72bpm", "48bpm")));
    }

    @Test
    public void silentRecorderGivesTimeoutMessage() throws Exception {
        // The records stay in place but the recorder gives no answers, so the sync has to end by
        // timing out.
        twoRecords().silent = true;
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.main_connect_device).performClick();
        // The download start (0x83) is the step that times out, after 5 s of real time.
        awaitHud("8585472:Download data timeout");
    }

    @Test
    public void settingsShowRecorderValuesAndARecorderKeepsAChange() throws Exception {
        Recorder recorder = twoRecords();
        // Values 13, 2 and 1 are expected to show as the l_ger string, 30S and heart beat off once
        // the screen's opening read completes.
        recorder.language = 13;
        recorder.duration = 2;
        recorder.sound = 1;
        LeftSettingActivity settings = start(LeftSettingActivity.class);
        awaitHud("Complete");
        assertEquals(settings.getString(R.string.l_ger), text(settings, R.id.set_language_tv));
        assertEquals("30S", text(settings, R.id.set_time_tv));
        assertFalse(AppPreference.getHeartBeatEnabled(settings));

        // Only the heart beat setting is toggled, and the write must leave the language and the
        // duration on the recorder unchanged.
        settings.findViewById(R.id.setting_get3).performClick();
        awaitHud("Complete");
        assertEquals(0, recorder.sound);
        assertEquals(13, recorder.language);
        assertEquals(2, recorder.duration);
    }

    @Test
    public void clearEmptiesTheRecorder() throws Exception {
        Recorder recorder = twoRecords();
        LeftSettingActivity settings = start(LeftSettingActivity.class);
        awaitHud("Complete");
        settings.findViewById(R.id.setting_get7).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHud("Complete");
        assertTrue(recorder.records.isEmpty());
    }

    @Test
    public void gainAndSpeedAreKeptInPreferences() throws Exception {
        // No recorder is installed: gain and speed live only in app preferences, so a second
        // screen shows the picks from the first.
        LeftSettingActivity settings = start(LeftSettingActivity.class);
        settings.findViewById(R.id.setting_get5).performClick();
        // List items 2 for gain and 0 for speed are expected to show as the user_42 and user_44
        // strings on reopening.
        choose(2);
        settings.findViewById(R.id.setting_get6).performClick();
        choose(0);

        LeftSettingActivity again = start(LeftSettingActivity.class);
        assertEquals(again.getString(R.string.user_42), text(again, R.id.set_gain_tv));
        assertEquals(again.getString(R.string.user_44), text(again, R.id.set_speed_tv));
    }

    /** A 10 s record without findings and a 12 s one with two, neither sent yet. */
    private static Recorder twoRecords() {
        // The record arrays are a date as year, month, day, hour, minute and second; a heart rate;
        // finding codes; and the samples.
        Recorder recorder = Recorder.install();
        recorder.records.add(new Recorder.Record(new int[]{2024, 3, 5, 9, 7, 1}, 72, new int[]{0}, wave(2500)));
        recorder.records.add(new Recorder.Record(new int[]{2024, 3, 6, 18, 30, 0}, 48, new int[]{9, 11}, wave(3000)));
        return recorder;
    }

    /**
     * Each sample is 16384 with 800 added for the first 10 of every 250, minus 3 for each step
     * into a 50-sample cycle. For example, i = 0 gives 17184, i = 10 gives 16354 and i = 250 gives
     * 17184 again.
     */
    private static int[] wave(int count) {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++) {
            samples[i] = 16384 + (i % 250 < 10 ? 800 : 0) - i % 50 * 3;
        }
        return samples;
    }

    private <T extends Activity> T start(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type).setup().get();
        // until checks its condition only after one step, so even an always-true condition lets
        // the screen's start-up work run once.
        until(() -> true);
        return activity;
    }

    /** Waits for the newest HUD to show this label and go away. */
    private void awaitHud(String label) throws Exception {
        until(() -> {
            Dialog hud = ShadowDialog.getLatestDialog();
            // Waiting until the dialog is no longer showing, not only until the label appears,
            // ensures the flow has finished before the next step or check.
            return hud != null && !hud.isShowing() && texts(hud.getWindow().getDecorView()).contains(label);
        });
    }

    private void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A row view from the adapter is passed to performItemClick, since the dialog's list may
        // not have laid out its children yet; idling then runs the dialog's handler.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper in 50 ms steps of its clock (which also wakes the app's background
     * loopers) while the link threads run in real time, until done or 30 s have passed.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The 30 s limit is in wall-clock time, because the link threads advance by real time and
        // not by the looper's clock.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives the link threads time to answer between looper steps.
            Thread.sleep(5);
            // The check comes after the step, so a flow that never finishes fails with "timed out"
            // rather than looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        } while (!done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth first and gathers the text of every TextView, EditText included, so
     * list rows and dialog labels can be searched as flat strings.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void spanishIsShownAndSentWhenPickedAsTheReadEnds() throws Exception {
        Recorder recorder = twoRecords();
        // Value 9 is expected to show as the l_spain string; choice 5 in the language list is
        // expected to send that same value back.
        recorder.language = 9;
        LeftSettingActivity settings = start(LeftSettingActivity.class);
        // Unlike awaitHud, this waits while the read's dialog is still up with its label, so the
        // pick overlaps the dialog's timer.
        until(() -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Complete"));
        assertEquals(settings.getString(R.string.l_spain), text(settings, R.id.set_language_tv));
        // Picked while the read's HUD is still up: its timer fires during this write.
        settings.findViewById(R.id.setting_get1).performClick();
        choose(5);
        awaitHud("Complete");
        assertEquals(9, recorder.language);
    }

    @Test
    public void locationOffIsAskedForOnceNotOnTheReturnFromItsSettings() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ActivityController<LeftSettingActivity> screen = Robolectric.buildActivity(LeftSettingActivity.class).setup();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // Back from the location settings, still off (restart() runs onStart).
        screen.pause().stop().restart().resume();
        // The first return from location settings must not open them again, even though location
        // is still off.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().restart().resume();
        // A later return with location still off asks again, so only the return right after the
        // prompt is skipped.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }
}
