/*
 * Runs the app's start under Robolectric as one JUnit test. It installs the fake recorder with two
 * recordings and, if a name is given, stores that user first. It then resolves the launcher
 * activity and builds each activity the app starts, in turn, idling the main looper between them.
 * Finally it prints the last screen's visible texts. Unlike a phone, the chain of screens ends
 * once five seconds pass with no new start, and the process exits with 0 only if the test passed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stand-in for the phone that starts the app: Robolectric hosts it. Starts the app through its
 * launcher intent on a fresh install, follows the screens it opens, and prints which screen it
 * reached and the texts that screen shows. With a name as argument, that user exists before the
 * start, as after a first run.
 */
public class AppStart {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A system property, since Robolectric loads the host class again in its own class loader.
        if (args.length > 0) {
            System.setProperty("start.user", args[0]);
        }
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Recorder.Link.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // A recorder in range, holding two recordings of a plain beat.
            Recorder recorder = Recorder.install();
            int[] wave = new int[2500];
            for (int i = 0; i < wave.length; i++) {
                wave[i] = 16384 + (i % 250 < 10 ? 800 : 0);
            }
            recorder.records.add(new Recorder.Record(new int[]{2024, 3, 5, 9, 7, 1}, 72, new int[]{0}, wave));
            recorder.records.add(new Recorder.Record(new int[]{2024, 3, 6, 18, 30, 0}, 48, new int[]{9}, wave));
            String userName = System.getProperty("start.user");
            if (userName != null) {
                // Room refuses the main thread, which is this one under Robolectric.
                Thread thread = new Thread(() -> {
                    EmRepository repository = new EmRepository(app);
                    repository.insertUsers(Collections.singletonList(new User(userName, "male", "1980-01-01 00:00:00", null, null)));
                    AppPreference.saveCurrentUserId(app, repository.allUser().get(0).id);
                });
                thread.start();
                thread.join();
            }
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            launcher.setClassName(app, found.get(0).activityInfo.name);
            Activity screen = open(launcher);
            for (Intent next; (next = waitForStart()) != null; ) {
                screen = open(next);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
        }

        private Activity open(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(1500);
            return activity;
        }

        private Intent waitForStart() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    return next;
                }
                Thread.sleep(20);
            }
            return null;
        }

        private void settle(long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        private void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
