/*
 * Checks where the app goes first on start-up by building SplashActivity and reading the next
 * activity it starts, under Robolectric. Each test sets up the stored state first: nothing for a
 * fresh install, a Room user for a returning one, or legacy preference JSON and an old SQLite
 * table for migration. Database work goes through offMain because the test thread is the main
 * thread. The migration test then reads users and records back through EmRepository to check what
 * was carried over and what was left behind.
 */
package com.talvalia.emayecgmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EcgInfo;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.utils.GreenDaoMigrateHelper;
import com.talvalia.emayecgmonitor.utils.PreferenceUtils;
import com.talvalia.emayecgmonitor.view.AddFirstUserActivity;
import com.talvalia.emayecgmonitor.view.HomeActivity;
import com.talvalia.emayecgmonitor.view.SplashActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, shared by the splash run, the preferences and the repository.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls real time for up to 10 seconds because the splash may hand over only after background
     * work or a delayed post; each round runs pending main-looper work and then checks for a
     * started activity. Returns its class name, or null on timeout, which makes the caller's
     * assertEquals fail.
     */
    private String startedScreen() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next.getComponent().getClassName();
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Room refuses the main thread, which is the test's thread under Robolectric. */
    static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        // get() blocks until the work ends and rethrows its failure wrapped in an
        // ExecutionException, so a failed insert still fails the test.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void freshInstallOpensFirstUserScreenAndSavesScreenSize() throws Exception {
        assertEquals(AddFirstUserActivity.class.getName(), startedScreen());
        // The splash records the display height in the app preferences on its way through.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, AppPreference.getScreenHeightNum(app));
    }

    @Test
    public void existingUserOpensHome() throws Exception {
        // Seeds one Room user so the start sees an existing profile.
        offMain(() -> {
            new EmRepository(app).insertUsers(Collections.singletonList(new User("Ann", "female", "1980-01-01 00:00:00", null, null)));
            return null;
        });
        assertEquals(HomeActivity.class.getName(), startedScreen());
    }

    @Test
    public void legacyUsersAndRecordsAreMigrated() throws Exception {
        // Legacy users as JSON in a preference; only the second is marked nowSelect.
        PreferenceUtils.putString(app, "all_user_data", "{\"List\":[{\"username\":\"Old\",\"age\":315532800,\"gender\":1},"
                + "{\"username\":\"Picked\",\"age\":0,\"gender\":0,\"nowSelect\":true}]}");
        // Creates the old database under this name and version with the legacy table, so there is
        // something for start-up to migrate.
        SQLiteDatabase db = new GreenDaoMigrateHelper(app, "emaydaotest.db", null, 1).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("NAME", "Picked");
        row.put("TIME", "2020-05-06 07:08:09");
        row.put("HR", 72);
        row.put("DURATION", 30);
        row.put("RESULT", "No abnormalities");
        row.put("REMARK", "old remark");
        row.put("IS_ADD_REMARK", 1);
        row.put("IS_DOWNLOAD", 0);
        row.put("DATA", "[{\"y\":1.7},{\"y\":-2}]");
        db.insert("MAIN_PAGE_BEAN", null, row);
        // A record of a user the old list lacks stays behind without stopping the start.
        row.put("NAME", "Gone");
        // Same row values with only NAME changed, inserted as a second row.
        db.insert("MAIN_PAGE_BEAN", null, row);
        db.close();

        // Home opens only after the migration has produced users.
        assertEquals(HomeActivity.class.getName(), startedScreen());

        EmRepository repository = new EmRepository(app);
        List<User> users = offMain(repository::allUser);
        // Both legacy users are carried over; the first in the repository's list is expected with
        // gender "female".
        assertEquals(2, users.size());
        assertEquals("female", users.get(0).gender);
        // The current user is the entry marked nowSelect.
        User picked = offMain(() -> repository.userById(AppPreference.currentUserId(app)));
        assertEquals("Picked", picked.nickname);
        List<EcgInfo> records = offMain(() -> repository.ecgInfosByUserId(picked.id));
        // Only Picked's record is attached to Picked; the "Gone" row belongs to no migrated user.
        assertEquals(1, records.size());
        assertEquals("old remark", records.get(0).remark);
        // The y values of DATA become the record's metadata: 1.7 becomes 1 and -2 stays -2, giving
        // "1,-2".
        assertEquals("1,-2", offMain(() -> repository.ecgInfoById(records.get(0).id)).metadata);
        // The legacy user list is emptied once it has been migrated.
        assertEquals("", PreferenceUtils.getString(app, "all_user_data", ""));
    }
}
