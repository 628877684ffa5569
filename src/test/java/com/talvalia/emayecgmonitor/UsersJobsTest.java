/*
 * Drives the user screens and the home record list end to end under Robolectric: adding the first
 * user, sorting and deleting records, and adding, switching, showing, editing and deleting users.
 * Database work is run on the app's own background thread through AppHandler, so queued app work
 * and test queries stay in one order. settle alternates that queue with the main looper until both
 * are idle, and every UI step here is followed by it. aheadOfUi holds the background thread
 * instead, so a test can check that a list changes only when the main thread applies the result of
 * a reload or delete.
 */
package com.talvalia.emayecgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.model.HomeModel;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.AppHandler;
import com.talvalia.emayecgmonitor.utils.EmLocalBrodacast;
import com.talvalia.emayecgmonitor.view.AddFirstUserActivity;
import com.talvalia.emayecgmonitor.view.AddNewUserActivity;
import com.talvalia.emayecgmonitor.view.AddUserActivity;
import com.talvalia.emayecgmonitor.view.HomeActivity;
import com.talvalia.emayecgmonitor.view.LeftEditInfoActivity;
import com.talvalia.emayecgmonitor.view.LeftUserInfoActivity;
import com.talvalia.emayecgmonitor.view.LeftUserProfileActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same database the screens use; each call is wrapped in background.
     */
    private final EmRepository repository = new EmRepository(app);

    /** Runs a call on the app's background thread, where its database work runs. */
    static <T> T background(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        AppHandler.postBackground(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Lets the background queue and the main looper (with its layout frames) run until both rest. */
    static void settle() throws Exception {
        // Four rounds, because background results post to the main looper and main-thread handlers
        // may post new background work.
        for (int i = 0; i < 4; i++) {
            background(() -> null);
            // Advancing the clock 50 ms also runs delayed posts and layout frames, so RecyclerView
            // view holders exist for row and swipeMenu.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Builds the activity from the very intent that was started, so its extras reach it. If
     * nothing was started, next is null and the test fails here.
     */
    private <T extends Activity> ActivityController<T> opened(Class<T> type) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        settle();
        return controller;
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a day in the date picker the screen has just opened; checks the day it opened on. */
    private void pickDate(String shown, int year, int month, int day) throws Exception {
        // Only valid right after a tap that opened a DatePickerDialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months are 0-based, hence +1. Likewise a call with 1990, 4, 1 selects May and
        // shows 1990-05-01.
        assertEquals(shown, String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view of one list row, inside the swipe layout the SwipeRecyclerView wraps it in. */
    private static View row(RecyclerView list, int position) {
        // Needs the row laid out; findViewHolderForAdapterPosition returns null for a row that is
        // not bound.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((ViewGroup) item.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_content)).getChildAt(0);
    }

    /** Taps an item of a row's right swipe menu, as the user does once the row is swiped open. */
    private void swipeMenu(RecyclerView list, int position, int item) throws Exception {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ((ViewGroup) row.findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right)).getChildAt(item).performClick();
        settle();
    }

    private void confirmDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Does a step while the background thread is held, then lets the background work it started
     * run to its end before the UI thread runs what that work posted, as on a busy UI thread.
     */
    private static void aheadOfUi(Runnable step) throws Exception {
        // The latch keeps the background thread busy, so any work the step posts queues behind it.
        // Main-looper work already posted runs while it is held. After the release, background
        // waits until that queued work ends, but whatever it posts to the main looper stays unrun
        // until the next idle or settle.
        CountDownLatch gate = new CountDownLatch(1);
        AppHandler.postBackground(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw checked exceptions, so the interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        step.run();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        background(() -> null);
    }

    private static EcgInfo record(int userId, String time, int hr, String result) {
        // Every record gets the same duration and data; only user, time, hr and result vary.
        return new EcgInfo(userId, time, hr, 30, result, null, 1, "1,2,3");
    }

    /**
     * The hr of each home model in list order, space-separated; an empty list gives "".
     */
    private static String hrs(HomeActivity home) {
        StringBuilder sb = new StringBuilder();
        for (HomeModel model : home.homeModels) {
            sb.append(model.getInfo().hr).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void firstUserIsAddedAndHomeSortsAndDeletesTheirRecords() throws Exception {
        AddFirstUserActivity first = Robolectric.buildActivity(AddFirstUserActivity.class).setup().get();
        // The first-user screen finishes itself and starts the add-user form.
        click(first, R.id.first_add_btn);
        assertTrue(first.isFinishing());
        AddUserActivity form = opened(AddUserActivity.class).get();

        click(form, R.id.adduser_confirm_btn);
        // An empty form is refused with register_17; with email and name set but no gender or
        // birthday, register_14 follows.
        assertToast(R.string.register_17);
        ((EditText) form.findViewById(R.id.adduser_email_et)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.adduser_name_et)).setText("Ann");
        click(form, R.id.adduser_confirm_btn);
        assertToast(R.string.register_14);
        // The profile leaves only once the checks pass.
        File sent = new File(app.getFilesDir(), "firestore/users.json");
        // The profile file is written only by a successful confirm, checked again once the form
        // passes.
        assertFalse(sent.exists());

        click(form, R.id.sex_female_tv);
        click(form, R.id.adduser_age_tv);
        // The picker opens on 1980-01-01; month 4 gives 1990-05-01.
        pickDate("1980-01-01", 1990, 4, 1);
        assertEquals("1990-05-01", text(form, R.id.adduser_age_tv));
        click(form, R.id.adduser_confirm_btn);
        assertToast(R.string.register_8);
        assertTrue(form.isFinishing());
        assertTrue(new String(Files.readAllBytes(sent.toPath())).contains("\"birthday\":\"1990-05-01\""));
        User ann = background(() -> repository.userById(AppPreference.currentUserId(app)));
        // The birthday is stored with " 00:00:00" appended, and the new user becomes current.
        assertEquals("Ann female 1990-05-01 00:00:00", ann.nickname + " " + ann.gender + " " + ann.birthday);

        background(() -> {
            repository.insertEcgInfo(Arrays.asList(
                    record(ann.id, "2021-03-05 08:00:00", 61, "Sinus Tachycardia"),
                    record(ann.id, "2021-01-10 09:30:00", 62, "No abnormalities"),
                    record(ann.id, "2021-02-20 18:15:00", 63, "No abnormalities"),
                    record(ann.id, "2021-04-01 07:45:00", 64, "No abnormalities"),
                    record(ann.id + 1, "2021-05-01 07:45:00", 65, "No abnormalities")));
            return null;
        });
        HomeActivity home = opened(HomeActivity.class).get();
        // Default tab 0 puts the newest first: 04-01 (64), 03-05 (61), 02-20 (63), 01-10 (62).
        assertEquals("64 61 63 62", hrs(home));

        TabLayout tabs = home.findViewById(R.id.tab_layout_home);
        // Tab 1 is oldest first, tab 2 is highest hr first, and tab 3 puts the Sinus Tachycardia
        // record (61) ahead of the rest newest first.
        String[] byTab = {"64 61 63 62", "62 63 61 64", "64 63 62 61", "61 64 63 62"};
        // Tab 0 comes last, so re-selecting it after other sorts is checked too.
        for (int tab : new int[]{1, 2, 3, 0}) {
            tabs.getTabAt(tab).view.performClick();
            settle();
            assertEquals("tab " + tab, byTab[tab], hrs(home));
        }

        RecyclerView list = home.findViewById(R.id.main_lv);
        swipeMenu(list, 2, 0); // header, then the second record: hr 61
        confirmDialog();
        assertToast(R.string.main_12);
        // The hr 61 record leaves the list in place without a reload.
        assertEquals("64 63 62", hrs(home));
        // The delete reached the database: four of Ann's records become three, and the other
        // user's record was never counted.
        assertEquals(3, background(() -> repository.ecgInfosByUserId(ann.id)).size());
    }

    @Test
    public void usersScreenAddsSwitchesShowsEditsAndDeletesUsers() throws Exception {
        int annId = background(() -> {
            repository.insertUsers(Collections.singletonList(new User("Ann", "male", "1980-01-01 00:00:00", null, null)));
            int id = repository.allUser().get(0).id;
            repository.insertEcgInfo(Collections.singletonList(record(id, "2021-01-01 08:00:00", 60, "No abnormalities")));
            return id;
        });
        // Ann must be current before Home opens, or Home would load no records.
        AppPreference.saveCurrentUserId(app, annId);
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        settle();
        assertEquals("60", hrs(home));

        ((NavigationView) home.findViewById(R.id.nav_home)).getMenu().performIdentifierAction(R.id.set_sel1, 0);
        // Pausing Home lets a later resume reload it for whoever is then current.
        homeController.pause();
        ActivityController<LeftUserProfileActivity> usersController = opened(LeftUserProfileActivity.class);
        LeftUserProfileActivity users = usersController.get();
        RecyclerView list = users.findViewById(R.id.recycler_view_user);

        // Add Bob.
        click(users, R.id.item_btn_add_user);
        AddNewUserActivity form = opened(AddNewUserActivity.class).get();
        ((EditText) form.findViewById(R.id.adduser_name_et)).setText("Bob");
        click(form, R.id.adduser_age_tv);
        // Month 0 is January: Bob's birthday becomes 2000-01-15.
        pickDate("1980-01-01", 2000, 0, 15);
        click(form, R.id.adduser_confirm_btn);
        assertToast(R.string.register_8);
        assertTrue(form.isFinishing());
        // A pause and resume makes the users screen reload its list from the database.
        usersController.pause().resume();
        settle();
        assertEquals(2, list.getAdapter().getItemCount() - 1); // and the footer
        assertEquals("Bob", ((TextView) row(list, 1).findViewById(R.id.tv_title)).getText().toString());
        // Bob is the second user in allUser order, matching list row 1.
        int bobId = background(() -> repository.allUser().get(1).id);
        background(() -> {
            repository.insertEcgInfo(Collections.singletonList(record(bobId, "2021-01-02 08:00:00", 70, "No abnormalities")));
            return null;
        });

        // Switch to Bob: the home list follows once Home comes back.
        row(list, 1).performClick();
        settle();
        assertEquals(app.getString(R.string.register_10) + "Bob", ShadowToast.getTextOfLatestToast());
        assertEquals(bobId, AppPreference.currentUserId(app));
        // iv_title is shown only on the current user's row.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_title).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_title).getVisibility());
        homeController.resume();
        settle();
        // On resume Home reloads for the new current user: Bob's single record, hr 70.
        assertEquals("70", hrs(home));
        assertEquals("Bob", home.homeModels.get(0).getNickname());
        homeController.pause();

        // Show Ann, then edit her.
        swipeMenu(list, 0, 0);
        LeftUserInfoActivity info = opened(LeftUserInfoActivity.class).get();
        assertEquals("Ann", text(info, R.id.userinfo_name_tv));
        // The stored "male" shows as register_4; gender list item 1 later shows register_5 and is
        // stored as "female".
        assertEquals(app.getString(R.string.register_4), text(info, R.id.userinfo_sex_tv));
        assertEquals("1980-01-01", text(info, R.id.userinfo_age_tv));
        click(info, R.id.edit_tv);
        LeftEditInfoActivity edit = opened(LeftEditInfoActivity.class).get();
        assertEquals("Ann", text(edit, R.id.editinfo_name_et));
        click(edit, R.id.editinfo_sex_ll);
        AlertDialog genders = (AlertDialog) ShadowDialog.getLatestDialog();
        genders.getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals(app.getString(R.string.register_5), text(edit, R.id.editinfo_sex_tv));
        click(edit, R.id.editinfo_age_ll);
        // Month 5 is June, giving 1981-06-02.
        pickDate("1980-01-01", 1981, 5, 2);
        assertEquals("1981-06-02", text(edit, R.id.editinfo_age_tv));
        ((EditText) edit.findViewById(R.id.editinfo_name_et)).setText("Anna");
        click(edit, R.id.save_tv);
        assertToast(R.string.main_10);
        assertTrue(edit.isFinishing());
        // Saving also finishes the info screen beneath it, so the user lands back on the list.
        assertTrue(info.isFinishing());
        User anna = background(() -> repository.userById(annId));
        assertEquals("Anna female 1981-06-02 00:00:00", anna.nickname + " " + anna.gender + " " + anna.birthday);

        // Delete: Bob is current and is refused; Anna goes.
        usersController.pause().resume();
        settle();
        assertEquals("Anna", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
        // Bob is current, so his delete is refused with main_9 before any confirmation and both
        // users remain.
        swipeMenu(list, 1, 1);
        assertToast(R.string.main_9);
        assertEquals(2, background(() -> repository.allUser()).size());
        // Anna is not current, so her delete asks for confirmation first.
        swipeMenu(list, 0, 1);
        confirmDialog();
        assertToast(R.string.main_8);
        // Anna's row is gone and one user remains.
        assertEquals(1, list.getAdapter().getItemCount() - 1);
        assertNull(background(() -> repository.userById(annId)));
    }

    @Test
    public void editWaitsForItsUserAndListsChangeOnlyWithTheirAdapterNotice() throws Exception {
        int annId = background(() -> {
            repository.insertUsers(Arrays.asList(new User("Ann", "male", "1980-01-01 00:00:00", null, null),
                    new User("Bob", "male", "1975-06-01 00:00:00", null, null)));
            int id = repository.allUser().get(0).id;
            repository.insertEcgInfo(Arrays.asList(record(id, "2021-01-01 08:00:00", 60, "No abnormalities"),
                    record(id, "2021-01-02 08:00:00", 61, "No abnormalities")));
            return id;
        });
        AppPreference.saveCurrentUserId(app, annId);
        // Rows tapped before the user has loaded do nothing.
        aheadOfUi(() -> {
            Intent intent = new Intent(app, LeftEditInfoActivity.class).putExtra("param0", annId);
            LeftEditInfoActivity edit = Robolectric.buildActivity(LeftEditInfoActivity.class, intent).setup().get();
            edit.findViewById(R.id.editinfo_sex_ll).performClick();
            edit.findViewById(R.id.editinfo_age_ll).performClick();
            assertNull(ShadowDialog.getLatestDialog());
        });

        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        settle();
        background(() -> {
            repository.insertEcgInfo(Collections.singletonList(record(annId, "2021-01-03 08:00:00", 62, "No abnormalities")));
            return null;
        });
        // The record hr 62 is added behind Home's back, and the update broadcast is sent and
        // handled.
        EmLocalBrodacast.sendUpdateHomeList(LocalBroadcastManager.getInstance(app));
        settle();
        aheadOfUi(() -> homeController.pause().resume());
        // The reload started by resume has run, but until the main looper applies its result the
        // models still hold 61 60.
        assertEquals("61 60", hrs(home));
        settle();
        assertEquals("62 61 60", hrs(home));
        // Row 1 is the first record after the header, hr 62.
        swipeMenu(home.findViewById(R.id.main_lv), 1, 0);
        aheadOfUi(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The delete has run in the database, yet the list keeps all three until its result is
        // applied on the main thread.
        assertEquals("62 61 60", hrs(home));
        settle();
        assertEquals("61 60", hrs(home));

        // Ann is still current, so Bob sits in row 1 of this list.
        ActivityController<LeftUserProfileActivity> usersController = Robolectric.buildActivity(LeftUserProfileActivity.class).setup();
        settle();
        RecyclerView users = usersController.get().findViewById(R.id.recycler_view_user);
        background(() -> {
            repository.insertUsers(Collections.singletonList(new User("Cy", "male", "1990-01-01 00:00:00", null, null)));
            return null;
        });
        aheadOfUi(() -> usersController.pause().resume());
        // Cy is in the database, but the list shows two users until the reload's result is
        // applied.
        assertEquals(2, users.getAdapter().getItemCount() - 1); // and the footer
        settle();
        assertEquals(3, users.getAdapter().getItemCount() - 1);
        // Asks to delete Bob; he is not current, so a confirmation opens.
        swipeMenu(users, 1, 1);
        aheadOfUi(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Bob's row stays until the main thread applies the delete.
        assertEquals(3, users.getAdapter().getItemCount() - 1);
        settle();
        assertEquals(2, users.getAdapter().getItemCount() - 1);
    }
}
