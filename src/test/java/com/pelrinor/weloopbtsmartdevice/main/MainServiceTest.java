package com.pelrinor.weloopbtsmartdevice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SyncPkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.fundo.btnotification.newui.home.DevicePowerBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final String MAC = "C0:FF:EE:00:00:02";
    private final StandInWatch watch = new StandInWatch(MAC, "Watch");
    private final List<MessageEvent> events = new ArrayList<>();
    private ServiceController<MainService> service;

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    /** Lets the time pass on the main looper and runs the Bluetooth helper's worker loopers along. */
    private static void run(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    private FunDoPkt lastWritten() {
        return FunDoPkt.Factory.valueOf(watch.getWritten().get(watch.getWritten().size() - 1));
    }

    /** A FunDo watch is bound: the service connects it as it starts. */
    @Before
    public void setUp() {
        // the database helper is a process-wide singleton: clear what earlier tests stored
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGpsPointDetailDao().deleteAll();
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", MAC);
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "WATCH", "2");
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(MainService.class).create();
        run(1500);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
    }

    @Test
    public void connectsTheBoundWatchAndForgetsItOnUnlink() {
        assertTrue(watch.isConnected());
        assertTrue(MainService.isDeviceConnected(RuntimeEnvironment.getApplication()));
        MessageEvent.DeviceConnectivity sticky = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceConnectivity.class);
        assertEquals(BluetoothProfile.STATE_CONNECTED, sticky.state);

        MainService.unlinkDevice();
        run(500);
        assertFalse(SharedPreUtil.alreadyBoundDevice(RuntimeEnvironment.getApplication()));
        assertFalse(watch.isConnected());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, MainService.getDeviceConnectState(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSportSyncReachesTheWatchAndItsRecordsTheDatabase() {
        MainService.syncData(true);
        run(12000); // the requests sent on connecting go unanswered (and time out) first
        FunDoPkt request = lastWritten();
        assertEquals(SyncPkt.CMD, request.getCmd());
        assertEquals(SyncPkt.KEY_SYNC_HISTORY_REQ, request.getKey());
        assertEquals(SyncPkt.SYNC_HISTORY_ID_SPORTS, request.getPayload()[0]);

        // one daily record: 2024-05-06 07:30 to 08:15, type 1, 4321 steps, 0.2 (x1000) kcal
        byte[] record = {24, 5, 6, 7, 30, 8, 15, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        Endian.Big.putUint32(record, 8, 4321);
        Endian.Little.putInt32(record, 12, Float.floatToIntBits(0.2f));
        watch.send(SyncPkt.newBuilder().setKey(SyncPkt.KEY_HISTORY_SPORTS_DATA_RSP).setValue(record).getBytes());
        run(200);

        List<GpsPointDetailData> stored = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGpsPointDetailDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals(MAC, stored.get(0).getMac());
        assertEquals("4321", stored.get(0).getStep());
        assertEquals("2700", stored.get(0).getDuration());
        assertFalse(EventBus.getDefault().getStickyEvent(MessageEvent.DataSync.SyncStatus.class).inSyncing());
    }

    @Test
    public void theWatchsBatteryReplyIsPostedAsDevicePower() {
        watch.send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_RSP).setDirection(true).setValue(new byte[]{80}).getBytes());
        run(200);
        MessageEvent power = events.get(events.size() - 1);
        assertEquals(MessageEvent.MSG_CONSTANTS.DEVICE_POWER, power.getMessage());
        assertEquals(80, ((DevicePowerBean) power.getObject()).remainPower);
    }
}
