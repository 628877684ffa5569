/*
 * Drives the side drawer and the guide and contact screens, and checks each intent they fire.
 * Started intents are consumed from the Robolectric queue one at a time, so each check sees only
 * the start it caused. The open helper pairs that queue with building the started activity. The
 * tests expect each drawer item to start its screen, a guide row to load a one-page PDF in the
 * viewer, and the contact rows to fire a web view, a mail chooser and a clipboard copy.
 */
package com.talvalia.emayecgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.navigation.NavigationView;
import com.talvalia.emayecgmonitor.model.AppPreference;
import com.talvalia.emayecgmonitor.repository.EmRepository;
import com.talvalia.emayecgmonitor.repository.User;
import com.talvalia.emayecgmonitor.view.HomeActivity;
import com.talvalia.emayecgmonitor.view.KnowLedgePDFView;
import com.talvalia.emayecgmonitor.view.LeftContactUsActivity;
import com.talvalia.emayecgmonitor.view.LeftKonwledgeActivity;
import com.talvalia.emayecgmonitor.view.LeftSettingActivity;
import com.talvalia.emayecgmonitor.view.LeftUserProfileActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started intent, checks it targets the given class, and builds that activity
     * from the same intent, so its extras reach it. The 100 ms of looper time lets posted work
     * from its creation run.
     */
    private Activity open(Class<? extends Activity> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * The position is a child index, which matches the row's adapter position only while the list
     * sits at its top, as it does right after setup.
     */
    private static void tapRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(position).performClick();
        // Idling runs the click's posted work, such as a started activity or a dialog, before the
        // caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        // A current user must exist before Home is built; the user is stored and its id saved as
        // current inside StartTest.offMain.
        StartTest.offMain(() -> {
            EmRepository repository = new EmRepository(app);
            repository.insertUsers(Collections.singletonList(new User("Ann", "female", "1980-01-01 00:00:00", null, null)));
            return AppPreference.saveCurrentUserId(app, repository.allUser().get(0).id);
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_home);
        Object[][] items = {{R.id.set_sel1, LeftUserProfileActivity.class}, {R.id.set_sel3, LeftSettingActivity.class},
                {R.id.set_sel4, LeftKonwledgeActivity.class}, {R.id.set_sel5, LeftContactUsActivity.class}};
        // Each pass pops one intent from Home's queue, so a menu item that started nothing would
        // fail here on a null intent rather than reuse an earlier one.
        for (Object[] item : items) {
            // performIdentifierAction with flag 0 runs the item's selection handler as a tap in
            // the drawer would.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void guideOpensInTheViewer() throws Exception {
        Activity guides = Robolectric.buildActivity(LeftKonwledgeActivity.class).setup().get();
        tapRow(guides, 3);
        Activity viewer = open(KnowLedgePDFView.class);
        PDFView pdf = viewer.findViewById(R.id.knowledge_pdf_view);
        // The viewer reads the asset on a worker thread of its own.
        for (int i = 0; i < 250 && pdf.getPageCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pdf.getPageCount());
    }

    @Test
    public void contactUsOpensWebsiteMailAndCopiesTheAddress() {
        Activity contact = Robolectric.buildActivity(LeftContactUsActivity.class).setup().get();
        tapRow(contact, 0);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());

        // Row 1 opens a dialog with two choices; each choice is made from a dialog opened afresh
        // by tapping the row again.
        tapRow(contact, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.email_one_tv).performClick();
        // The mail action arrives wrapped in a chooser, so the SENDTO intent is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@company.example", mail.getDataString());
        // A mail app's SENDTO filter names only the mailto scheme, so a typed intent finds none.
        assertNull(mail.getType());

        tapRow(contact, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.email_two_tv).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The second choice sends nothing; it is expected to put the main_17 string on the
        // clipboard.
        assertEquals(app.getString(R.string.main_17), clipboard.getText().toString());
    }
}
