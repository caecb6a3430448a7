/*
 * Tests the Mine tab of the home screen under Robolectric. Setup starts the home activity,
 * switches its pager to the fourth page and lays out the tab's row list so rows can be tapped.
 * Rows are opened through open, which reads the intent the home screen started and builds that
 * screen from it, so the screen gets the same extras it would in the app. Traffic to the watch
 * goes to a ConnectedWatch fake and is read in the order it was sent through acknowledged. The
 * watch manager is a process-wide singleton and is destroyed after every test.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import static com.valbelia.fundo.btnotification.newui2.LocalServer.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalrarel.app.applist.FileUtils;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.about.AboutActivityUI2;
import com.valbelia.fundo.btnotification.newui2.hotissue.HotIssueActivity2;
import com.valbelia.fundo.btnotification.newui2.permission.PermissionSettingsActivity;
import com.wx.wheelview.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The Mine tab of the home screen: each row opens its screen; user info edited is stored and sent, an avatar kept. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentUI2Test {
    @Rule public final LocalServer local = new LocalServer();
    private HomeActivity home;
    /**
     * The Mine tab's list, laid out in setup; its view holders exist only for positions that were
     * bound, so a row is found by adapter position after layout.
     */
    private RecyclerView rows;

    /** The home screen as the launcher opens it (the privacy policy accepted before), on its Mine tab. */
    @Before
    public void openMineTab() {
        // commit writes synchronously, so the value is stored before the activity below is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KISPT", false).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets work posted during activity setup run before the tab switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(3);
        // The pager was switched to index 3 just above; idling again lets that page finish
        // creating its views, so R.id.items can be found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows = home.findViewById(R.id.items);
        // measure(0, 0) passes UNSPECIFIED specs, and the fixed 1080 by 2000 layout then makes the
        // RecyclerView bind its rows; without it findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
    }

    /** With the policy accepted the app started the watch SDK, a process-wide singleton. */
    @After
    public void tearDown() {
        // Destroying the singleton keeps one test's manager state from reaching the next test.
        KCTBluetoothManager.getInstance().destroy();
    }

    /** The activity the row (by its position) started, set up as the system would. */
    private <T extends Activity> T open(int position, Class<T> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // only the screen this tap started.
        tap(rows.findViewHolderForAdapterPosition(position).itemView);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the activity from the captured intent delivers its extras to the screen as the
        // system would.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void eachRowOpensItsScreen() {
        // Five rows: 0 user info, 1 step goal, 2 hot issues, 3 permissions, 4 about.
        assertEquals(5, rows.getAdapter().getItemCount());
        open(0, UserInfoActivityUI2.class);
        // Row 1 starts no activity: it shows a popup, which is dismissed before the next rows are
        // tapped.
        tap(rows.findViewHolderForAdapterPosition(1).itemView);
        PopupWindow stepGoal = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(stepGoal.isShowing());
        stepGoal.dismiss();
        open(2, HotIssueActivity2.class);
        open(3, PermissionSettingsActivity.class);
        open(4, AboutActivityUI2.class);
    }

    /** The next packet the watch got, which it acknowledges. */
    private static FunDoPkt acknowledged(ConnectedWatch watch) {
        // Packets are read in the order the app sent them, so callers must expect each one in
        // turn.
        FunDoPkt sent = watch.nextPacket();
        assertEquals(SettingPkt.CMD, sent.getCmd());
        // Each packet read is acknowledged before the next one is taken.
        watch.acknowledge(sent);
        return sent;
    }

    @Test
    public void aHeightChosenIsStoredAndSentToTheWatch() {
        String address = "C0:FF:EE:00:00:20";
        SharedPreUtil.savePre(home, "USER", "MAC", address);
        SharedPreUtil.savePre(home, "USER", "WATCH", "2");
        // The address and watch type are stored first, then the manager is destroyed, then the
        // fake watch is created at that same address.
        KCTBluetoothManager.getInstance().destroy();
        ConnectedWatch watch = new ConnectedWatch(address);
        UserInfoActivityUI2 info = open(0, UserInfoActivityUI2.class);
        ConnectedWatch.run(200);
        // the screen sends what is stored as it opens: the user info, then the step goal
        assertEquals(SettingPkt.KEY_SET_USER_INFO_REQ, acknowledged(watch).getKey());
        // The height packet is read only after these two packets from the screen's opening have
        // been taken.
        assertEquals(SettingPkt.KEY_SET_SPORT_GOAL_REQ, acknowledged(watch).getKey());

        tap(info.findViewById(R.id.cl_height));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView<?>) popup.getContentView().findViewById(R.id.main_wheelview)).setSelection(175 - 60);
        // Index 175 - 60 = 115 assumes the wheel starts at 60 cm and goes up by one per row, so
        // confirming selects 175.
        popup.getContentView().findViewById(R.id.btnConfirm).performClick();
        ConnectedWatch.run(300);

        assertEquals("175 cm", ((TextView) info.findViewById(R.id.tv_height)).getText().toString());
        assertEquals("175", SharedPreUtil.readPre(info, "USER", "HEIGHT"));
        FunDoPkt sent = acknowledged(watch);
        assertEquals(SettingPkt.KEY_SET_USER_INFO_REQ, sent.getKey());
        // The payload byte is masked with 0xff because 175 does not fit in a signed byte: unmasked
        // it reads as -81.
        assertEquals(175, sent.getPayload()[0] & 0xff);
    }

    @Test
    public void aBirthDateMovedToThisYearIsNotSavedLaterThanToday() {
        Calendar today = Calendar.getInstance();
        // The stored birth date is the last day of last year.
        SharedPreUtil.savePre(home, "USER", "BIRTH", (today.get(Calendar.YEAR) - 1) + "-12-31");
        UserInfoActivityUI2 info = open(0, UserInfoActivityUI2.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(info.findViewById(R.id.cl_birth));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        // the year wheel dragged up one row, to this year
        View years = popup.getContentView().findViewById(R.id.main_wheelview);
        // The row height is taken from the first child and kept at least 1, so a wheel laid out at
        // zero height still gets a real drag.
        float row = Math.max(1, ((ViewGroup) years).getChildAt(0).getHeight());
        long t = SystemClock.uptimeMillis();
        // All three events share down time t: a press two rows down, moved to one row down, then
        // released there, moves the wheel up one row.
        years.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 2 * row, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, row, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, row, 0));
        popup.getContentView().findViewById(R.id.btnConfirm).performClick();

        String saved = SharedPreUtil.readPre(info, "USER", "BIRTH");
        // The year must change to this year, so the stored date must have been rewritten.
        assertTrue(saved, saved.startsWith(today.get(Calendar.YEAR) + "-"));
        // Dates in yyyy-MM-dd are zero-padded, so comparing the strings matches comparing the
        // dates: last year's month and day moved into this year would fall after today unless
        // today is the last day of the year.
        assertTrue(saved, saved.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(today.getTime())) <= 0);
    }

    @Test
    public void anAvatarPickedAndCroppedIsKept() throws IOException {
        // The image permission is granted and storage is set as mounted before the screen opens;
        // the no-storage test below sets neither.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfoActivityUI2 info = open(0, UserInfoActivityUI2.class);
        ConnectedWatch.run(100);
        tap(info.findViewById(R.id.civ_avatar));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // from the gallery

        // the gallery hands back a picture, the system's crop writes its square where asked
        File picture = new File(info.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 40 PNG gives the crop a real, non-empty file to work on.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result carries a file URI for the picture, and the app is expected to start the crop
        // with it.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picture), crop.getData());
        // The test acts as the crop activity: it copies the picture to the EXTRA_OUTPUT path the
        // app chose; Files.copy fails if a file is already there.
        Files.copy(picture.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
        // The crop result has no data, so the app must read the image from the output path it
        // asked for.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

        String face = SharedPreUtil.readPre(info, "USER", "FACE");
        // FACE holds a name relative to FileUtils.SDPATH, and the file there must not be empty.
        assertTrue(face, new File(FileUtils.SDPATH + face).length() > 0);
    }

    @Test
    public void withNoStorageMountedPickingAnAvatarStartsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UserInfoActivityUI2 info = open(0, UserInfoActivityUI2.class);
        ConnectedWatch.run(100);
        tap(info.findViewById(R.id.civ_avatar));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // take a photo
        // With storage unmounted, choosing the camera starts no activity.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void closingTheAppWhileTheMineTabLoadsDoesNotCrash() {
        // Its own controller, separate from the one built in setup, so this activity can be taken
        // through pause, stop and destroy.
        ActivityController<HomeActivity> closing = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ViewPager) closing.get().findViewById(R.id.view_pager)).setCurrentItem(3);
        // Only 500 ms of idling, so the tab is still loading when the activity closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the tab starts loading
        closing.pause().stop().destroy();
        // Idling after destroy runs the callbacks still queued from loading; the test passes if
        // none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
