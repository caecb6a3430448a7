package com.pelrinor.bluetoothgyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvelio.fundo.FunDo;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.RemindPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class L2SendTest {
    @Rule
    public final ProcessState state = new ProcessState();
    private final StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:02", "Watch");
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the given time pass on the main looper and runs the link's worker loopers along. */
    private static void run(long millis) {
        // Steps in 50 ms slices from 0 up to and including millis, so run(8000) takes 161 slices.
        // After each slice of main-looper time the other loopers are drained once, so work handed
        // between the main thread and the link's threads can go back and forth within the span.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    /** The last packet of the command and key that the watch got, its chunks (one a write) joined. */
    private FunDoPkt sent(int cmd, int key) {
        FunDoPkt found = null;
        ByteArrayOutputStream pkt = new ByteArrayOutputStream();
        // Copies the writes and adds a lone start mark at the end, so the last packet gathered is
        // flushed by the same branch as the others.
        List<byte[]> written = new ArrayList<>(watch.getWritten());
        written.add(new byte[]{FunDoPkt.MARK_OF_PKT});
        for (byte[] w : written) {
            // A write that begins with the start mark opens a new packet; any other write is a
            // continuation chunk added to the one being gathered. Later matches overwrite found,
            // so the last packet of that command and key wins, and null comes back if there was
            // none.
            if (w[0] == FunDoPkt.MARK_OF_PKT && pkt.size() > 0) {
                FunDoPkt p = FunDoPkt.Factory.valueOf(pkt.toByteArray());
                if (p.getCmd() == cmd && p.getKey() == key) found = p;
                pkt.reset();
            }
            pkt.write(w, 0, w.length);
        }
        return found;
    }

    @Before
    public void connect() {
        KCTBluetoothManager kct = KCTBluetoothManager.getInstance();
        kct.init(context);
        kct.connect(new BluetoothLeDevice(watch.getDevice(), "Watch", Integer.valueOf(FunDo.DEVICE_TYPE_BLE)), false, false);
        run(8000); // the firmware compat request sent on connecting goes unanswered first
        assertEquals(3, kct.getConnectState());
    }

    @After
    public void tearDown() {
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void userInfoAndStepGoalReachTheWatch() {
        SharedPreUtil.savePre(context, "USER", "HEIGHT", "175");
        SharedPreUtil.savePre(context, "USER", "WEIGHT", "70.5");
        SharedPreUtil.savePre(context, "USER", "SEX", "1");
        SharedPreUtil.savePre(context, "USER", "BIRTH", "1990-01-01");
        SharedPreUtil.setParam(context, "goalstepfiles", "setgoalstepcount", 8000);

        assertTrue(L2Send.getUserInfoData(context));
        run(20000);

        // The age byte is worked out from the current year, so the expected payload does not go
        // stale. Height 175 goes out as the unsigned byte 0xAF and the weight 70.5 as 70.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertArrayEquals(new byte[]{(byte) 175, 70, 0, (byte) age},
            sent(SettingPkt.CMD, SettingPkt.KEY_SET_USER_INFO_REQ).getPayload());
        // The goal of 8000 is 0x1F40, sent as four big-endian bytes.
        assertArrayEquals(new byte[]{0, 0, 0x1F, 0x40}, sent(SettingPkt.CMD, SettingPkt.KEY_SET_SPORT_GOAL_REQ).getPayload());
    }

    @Test
    public void aNotificationMessageReachesTheWatch() {
        byte[] message = {1, 3, 'm', 'm', 's', 0, 0, 0, 126, 0, 2, 'h', 'i'};
        assertTrue(L2Send.sendNotifyMsg(message));
        run(500);

        // longer than a write: the watch gets it in two chunks
        assertArrayEquals(message, sent(RemindPkt.CMD, RemindPkt.KEY_NOTIFICATION).getPayload());
    }
}
