package com.valbelia.fundo.btnotification.newui2.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.about.AboutActivityUI2;
import com.valbelia.fundo.btnotification.newui2.hotissue.HotIssueActivity2;
import com.valbelia.fundo.btnotification.newui2.permission.PermissionSettingsActivity;
import com.wx.wheelview.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.server.VendorServer;

/** The Mine tab of the home screen: each row opens its screen; user info edited is stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentUI2Test {
    private VendorServer server;

    @Before
    public void setUp() throws IOException {
        server = VendorServer.start(new File(VendorServer.DEFAULT_DATA));
        System.setProperty(BaseUrlSetting.PROPERTY, server.baseUrl());
        // the privacy agreement was accepted on an earlier start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("KISPT", false).commit();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(BaseUrlSetting.PROPERTY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screens drop a second tap within a second on the wall clock. */
    static void tap(View view) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        idle();
    }

    /** The home screen as the launcher opens it, on its Mine tab; the rows of the tab. */
    private static RecyclerView openMineTab(HomeActivity home) {
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        RecyclerView rows = home.findViewById(R.id.items);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        return rows;
    }

    private static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** The activity the row (by its position) started, set up as the system would. */
    private static <T extends Activity> T open(HomeActivity home, RecyclerView rows, int position, Class<T> screen) {
        tap(rows.findViewHolderForAdapterPosition(position).itemView);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return activity;
    }

    /** The next packet the watch got, which it acknowledges. */
    private static FunDoPkt acknowledged(ConnectedWatch watch) {
        FunDoPkt sent = watch.nextPacket();
        assertEquals(SettingPkt.CMD, sent.getCmd());
        watch.acknowledge(sent);
        return sent;
    }

    @Test
    public void eachRowOpensItsScreen() {
        HomeActivity home = startHome();
        RecyclerView rows = openMineTab(home);
        assertEquals(5, rows.getAdapter().getItemCount());
        open(home, rows, 0, UserInfoActivityUI2.class);
        tap(rows.findViewHolderForAdapterPosition(1).itemView);
        PopupWindow stepGoal = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(stepGoal.isShowing());
        stepGoal.dismiss();
        open(home, rows, 2, HotIssueActivity2.class);
        open(home, rows, 3, PermissionSettingsActivity.class);
        open(home, rows, 4, AboutActivityUI2.class);
    }

    @Test
    public void aHeightChosenIsStoredAndSentToTheWatch() {
        String address = "C0:FF:EE:00:00:20";
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", address);
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "WATCH", "2");
        ConnectedWatch watch = new ConnectedWatch(address);
        try {
            HomeActivity home = startHome();
            UserInfoActivityUI2 info = open(home, openMineTab(home), 0, UserInfoActivityUI2.class);
            // the screen sends what is stored as it opens: the user info, then the step goal
            assertEquals(SettingPkt.KEY_SET_USER_INFO_REQ, acknowledged(watch).getKey());
            assertEquals(SettingPkt.KEY_SET_SPORT_GOAL_REQ, acknowledged(watch).getKey());
            tap(info.findViewById(R.id.cl_height));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            WheelView<?> number = popup.getContentView().findViewById(R.id.main_wheelview);
            number.setSelection(175 - 60);
            popup.getContentView().findViewById(R.id.btnConfirm).performClick();
            ConnectedWatch.run(300);

            assertEquals("175 cm", ((android.widget.TextView) info.findViewById(R.id.tv_height)).getText().toString());
            assertEquals("175", SharedPreUtil.readPre(info, "USER", "HEIGHT"));
            FunDoPkt sent = acknowledged(watch);
            assertEquals(SettingPkt.KEY_SET_USER_INFO_REQ, sent.getKey());
            assertEquals(175, sent.getPayload()[0] & 0xff);
        } finally {
            watch.disconnect();
        }
    }
}
