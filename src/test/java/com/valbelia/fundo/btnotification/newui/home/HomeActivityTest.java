/*
 * Starts HomeActivity through the manifest's launcher intent and exercises its bottom tabs and the
 * privacy dialog. clickTab finds a tab's title in the view tree while skipping the pager, climbs
 * to the nearest ancestor with a click listener, clicks it and idles the looper. Each tab must
 * select its pager page and make the matching fragment visible. The privacy test sees the dialog
 * on a first start, accepts it, and checks that a second start in the same test brings no new
 * PrivacyProtocolDialog. LocalServer gives each test a fresh server and cleared process state.
 */
package com.valbelia.fundo.btnotification.newui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.ProcessState;
import com.valbelia.fundo.btnotification.newui2.device.DeviceFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.home.HomeFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.home.MineFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.motion.MotionContentFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final LocalServer local = new LocalServer();

    /** Starts the launcher activity of the manifest, as the README's start command does. */
    private static HomeActivity start() {
        // Checking the launcher intent ensures the tests start the same activity a user's launch
        // would.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Two seconds of looper time also runs tasks posted with delays up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The TextView showing the text, outside the pages of the pager skipped. */
    private static TextView findText(View view, String text, View skipped) {
        // contentEquals compares the text whatever CharSequence type getText returns.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Skipping the pager stops a page's own text that equals a tab title from matching before
        // the tab does.
        if (view instanceof ViewGroup && view != skipped) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, skipped);
                // The search is depth-first, and the first match wins.
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickTab(HomeActivity activity, String title) {
        View view = findText(activity.getWindow().getDecorView(), title, activity.findViewById(R.id.view_pager));
        // A title's TextView usually has no listener of its own, so the loop climbs parents until
        // one has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    @Test
    public void showsTheFourTabsAndEachOneChosen() {
        HomeActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        String[] titles = activity.getResources().getStringArray(R.array.tab_text_array);
        Class<?>[] pages = {HomeFragmentUI2.class, MotionContentFragment.class, DeviceFragmentUI2.class, MineFragmentUI2.class};
        assertEquals(4, titles.length);
        // The loop runs from the last tab to the first, so the first tab is clicked after the
        // pager has moved away from it.
        for (int i = titles.length - 1; i >= 0; i--) {
            clickTab(activity, titles[i]);
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
            // position, which is how the page at index i is found.
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            assertEquals(pages[i], page.getClass());
            // Both the user-visible hint and an actually shown view are required, so a page that
            // is attached but hidden fails.
            assertTrue(page.getUserVisibleHint() && page.getView().isShown());
        }
    }

    @Test
    public void thePrivacyDialogComesOnAFirstStartAndNotOnceAccepted() {
        HomeActivity first = start();
        // On a first start, tapping the sync icon brings up the privacy dialog.
        first.findViewById(R.id.data_synchronization_icon_layout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyProtocolDialog && dialog.isShowing());
        dialog.findViewById(R.id.dialog_agree_text).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing both dismisses the dialog and records the agreement, which the second start
        // then reads.
        assertTrue(PrivacyProtocolDialog.isPrivacyProtocolAgreed(first));

        HomeActivity again = start();
        // The guard is cleared because the earlier click fell inside ButtonUtils' wall-clock
        // double-tap window and would swallow this one.
        ProcessState.clearTapGuard();
        again.findViewById(R.id.data_synchronization_icon_layout).performClick();
        idle();
        // The first test's dialog stays in the shown list; any other shown dialog must not be a
        // privacy dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(shown == dialog || !(shown instanceof PrivacyProtocolDialog));
        }
    }
}
