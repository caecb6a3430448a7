package com.pelrinor.weloopbtsmartdevice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SyncPkt;
import com.valbelia.bluetooth.pkt.FunDo.TemperaturePkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.fundo.btnotification.newui.home.DevicePowerBean;
import com.valbelia.fundo.btnotification.newui2.ProcessState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.greendao.AbstractDao;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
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
    @Rule
    public final ProcessState state = new ProcessState();
    private final StandInWatch watch = new StandInWatch(MAC, "Watch");
    /**
     * Filled by onEvent on the posting thread for every MessageEvent once setUp registers the
     * test.
     */
    private final List<MessageEvent> events = new ArrayList<>();
    private ServiceController<MainService> service;

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    /** Lets the time pass on the main looper and runs the Bluetooth helper's worker loopers along. */
    private static void run(long millis) {
        // 50 ms slices up to and including millis. The worker loopers are drained after each
        // slice, so replies handed between threads are delivered.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    /** The watch answers the history sync of the type with one packet of the key. */
    private void history(int syncId, int key, byte[] payload) {
        // Registers a reply for the history request with this sync id; the calls that are not
        // history syncs pass -1 in that place instead.
        watch.answer(SyncPkt.CMD, SyncPkt.KEY_SYNC_HISTORY_REQ, syncId, key, payload);
    }

    private FunDoPkt lastWritten() {
        // Parses only the last write, so it assumes the last request fit in a single write.
        return FunDoPkt.Factory.valueOf(watch.getWritten().get(watch.getWritten().size() - 1));
    }

    /** A FunDo watch is bound: the service connects it as it starts. */
    @Before
    public void setUp() {
        // the database helper is a process-wide singleton: clear what earlier tests stored
        for (AbstractDao<?, ?> dao : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().getAllDaos()) {
            dao.deleteAll();
        }
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", MAC);
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "WATCH", "2");
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(MainService.class).create();
        // 1.5 s lets the service connect the bound watch before any test starts.
        run(1500);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.destroy();
        KCTBluetoothManager.getInstance().destroy();
        // These flags are static and switch history types on for a sync, so they are set back to
        // false for the next test.
        MainService.SLEEP = MainService.AUTO_HEART = MainService.BLOOD_PRESSURE = MainService.BLOOD_OXYGEN = MainService.STRESS = false;
        MainService.BODYTEMPERATURE = false;
    }

    @Test
    public void connectsTheBoundWatchAndForgetsItOnUnlink() {
        assertTrue(watch.isConnected());
        assertTrue(MainService.isDeviceConnected(RuntimeEnvironment.getApplication()));
        MessageEvent.DeviceConnectivity sticky = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceConnectivity.class);
        assertEquals(BluetoothProfile.STATE_CONNECTED, sticky.state);

        MainService.unlinkDevice();
        assertFalse(SharedPreUtil.alreadyBoundDevice(RuntimeEnvironment.getApplication()));
        run(10000); // the watch is told after the requests of the connection
        FunDoPkt unbond = lastWritten();
        assertEquals(DevicePkt.CMD, unbond.getCmd());
        assertEquals(DevicePkt.KEY_UNBOND_REQ, unbond.getKey());
        // The watch is dropped after the unbond request, and the service then reports the
        // disconnected state.
        assertFalse(watch.isConnected());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, MainService.getDeviceConnectState(RuntimeEnvironment.getApplication()));
    }

    /** A watch whose connection is limited is dropped (as the home screen does) and stays unlinked on a reconnect request. */
    @Test
    public void aLimitedWatchIsNotReconnected() {
        assertTrue(watch.isConnected());
        // The order matters: the limit flag is set before the disconnect, and the reconnect event
        // is posted only after the watch is down.
        MainService.clearWatchInfo();
        MainService.LIMIT_CONNECTION = true;
        MainService.disconnect();
        run(500);
        assertFalse(watch.isConnected());

        EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true));
        run(1500);
        assertFalse(watch.isConnected());
    }

    @Test
    public void aSportSyncReachesTheWatchAndItsRecordsTheDatabase() {
        // Empty answers to the current totals and the step history let the sync move on, so the
        // sports request is the last one written.
        watch.answer(SyncPkt.CMD, SyncPkt.KEY_SYNC_CURRENT_REQ, -1, SyncPkt.KEY_SYNC_CURRENT_STEPS_RSP, new byte[0]);
        history(SyncPkt.SYNC_HISTORY_ID_PEDOMETER, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP, new byte[0]);
        MainService.syncData(true);
        run(12000); // the requests sent on connecting go unanswered (and time out) first; today's totals and the steps come first
        FunDoPkt request = lastWritten();
        assertEquals(SyncPkt.CMD, request.getCmd());
        assertEquals(SyncPkt.KEY_SYNC_HISTORY_REQ, request.getKey());
        // The first payload byte of a history request names the history type.
        assertEquals(SyncPkt.SYNC_HISTORY_ID_SPORTS, request.getPayload()[0]);

        // one daily record: 2024-05-06 07:30 to 08:15, type 1, 4321 steps, 0.2 (x1000) kcal
        byte[] record = {24, 5, 6, 7, 30, 8, 15, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        // Bytes 0 to 6 hold the date and the start and end times, and byte 7 the type. Bytes 8 to
        // 11 hold the steps as a big-endian uint32, and bytes 12 to 15 the calories as a
        // little-endian float.
        Endian.Big.putUint32(record, 8, 4321);
        Endian.Little.putInt32(record, 12, Float.floatToIntBits(0.2f));
        watch.send(SyncPkt.newBuilder().setKey(SyncPkt.KEY_HISTORY_SPORTS_DATA_RSP).setValue(record).getBytes());
        run(200);

        List<GpsPointDetailData> stored = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGpsPointDetailDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals(MAC, stored.get(0).getMac());
        assertEquals("4321", stored.get(0).getStep());
        // 07:30 to 08:15 is 45 minutes, stored as 2700 seconds.
        assertEquals("2700", stored.get(0).getDuration());
        // The sticky sync status must show the sync finished once the sports record is stored.
        assertFalse(EventBus.getDefault().getStickyEvent(MessageEvent.DataSync.SyncStatus.class).inSyncing());
    }

    /**
     * A sync asks the watch for today's totals, kept where the home screen's step card reads them, and for each history
     * type it has, stored in the table the health screens read.
     */
    @Test
    public void aSyncStoresEachHistoryTypeInItsTable() {
        // the watch's totals of 2024-05-06: 4321 steps, 200 kcal, 3000 m
        watch.answer(SyncPkt.CMD, SyncPkt.KEY_SYNC_CURRENT_REQ, -1, SyncPkt.KEY_SYNC_CURRENT_STEPS_RSP,
                new byte[]{24, 5, 6, 0, 0, 0x10, (byte) 0xE1, 0, 0, 0, (byte) 200, 0, 0, 0x0B, (byte) 0xB8});
        // Every optional history type is switched on, and each gets an answer below.
        MainService.SLEEP = MainService.AUTO_HEART = MainService.BLOOD_PRESSURE = MainService.BLOOD_OXYGEN = MainService.STRESS = true;
        MainService.BODYTEMPERATURE = true;
        // 2024-05-06: 4321 steps from 07:00; deep sleep from 23:00 the night before to 06:30; at 07:30
        // heart rate 72, blood pressure 120/80, oxygen 98, body temperature 36.50; stress 40 from 07:30 (half hour 15)
        history(SyncPkt.SYNC_HISTORY_ID_PEDOMETER, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP, new byte[]{24, 5, 6, 7, 0, 0, 0x10, (byte) 0xE1});
        // Two seven-byte sleep records, each a date, an hour, a minute and two more bytes; the
        // first record's last byte, 2, is the sleep type expected below.
        history(SyncPkt.SYNC_HISTORY_ID_SLEEP, SyncPkt.KEY_HISTORY_SLEEP_DATA_RSP, new byte[]{24, 5, 5, 23, 0, 0, 2, 24, 5, 6, 6, 30, 0, 0});
        history(SyncPkt.SYNC_HISTORY_ID_HEART_RATE, SyncPkt.KEY_HISTORY_HEART_RATE_DATA_RSP, new byte[]{24, 5, 6, 7, 30, 0, 72});
        history(SyncPkt.SYNC_HISTORY_ID_BLOOD_PRESSURE, SyncPkt.KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP, new byte[]{24, 5, 6, 7, 30, 0, 120, 80});
        history(SyncPkt.SYNC_HISTORY_ID_BLOOD_OXYGEN, SyncPkt.KEY_HISTORY_BLOOD_OXYGEN_RSP, new byte[]{24, 5, 6, 7, 30, 0, 98});
        byte[] stress = new byte[3 + 48];
        stress[0] = 24;
        stress[1] = 5;
        stress[2] = 6;
        // The payload is a three-byte date followed by 48 half-hour slots. Slot 15 starts at 15 x
        // 30 min = 07:30, so 40 goes at index 3 + 15.
        stress[3 + 15] = 40;
        history(SyncPkt.SYNC_HISTORY_ID_STRESS, SyncPkt.KEY_HISTORY_STRESS_RSP, stress);
        watch.answer(TemperaturePkt.CMD, TemperaturePkt.KEY_GET_TEMPERATURE_REQ, -1, TemperaturePkt.KEY_GET_TEMPERATURE_RSP_NEW,
                new byte[]{24, 5, 6, 7, 30, 0, (byte) 0x80, 0, 0x0E, 0x42, (byte) 0x80, 0, 0});
        // The sports request gets only a reply naming its own type, with no records.
        history(SyncPkt.SYNC_HISTORY_ID_SPORTS, SyncPkt.KEY_SYNC_HISTORY_RSP, new byte[]{SyncPkt.SYNC_HISTORY_ID_SPORTS});

        MainService.syncData(true);
        run(15000);

        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        RunData steps = db.getRunDao().loadAll().get(0);
        assertEquals(MAC, steps.getMac());
        assertEquals("2024-05-06 07:00", steps.getBinTime());
        assertEquals("4321", steps.getStep());
        // After the three date bytes, the totals are three four-byte big-endian values: 0x000010E1
        // is 4321 steps, then 200 kcal, and 0x00000BB8 is 3000 m. The distance is kept in
        // kilometres as "3.0".
        assertEquals("4321", SharedPreUtil.getParam(RuntimeEnvironment.getApplication(), "BLEWATCHDATA", "RUN", ""));
        assertEquals("200", SharedPreUtil.getParam(RuntimeEnvironment.getApplication(), "BLEWATCHDATA", "CALORIE", ""));
        assertEquals("3.0", SharedPreUtil.getParam(RuntimeEnvironment.getApplication(), "BLEWATCHDATA", "DISTANCE", ""));
        assertEquals("2024-05-06", SharedPreUtil.getParam(RuntimeEnvironment.getApplication(), "BLEWATCHDATA", "WATCHTIME", ""));
        SleepData sleep = db.getSleepDao().loadAll().get(0);
        // The first record's time starts the sleep and the second record's time ends it, giving
        // one row; 7 h 30 min is 27,000,000 ms.
        assertEquals("2024-05-05 23:00:00", sleep.getStarttimes());
        assertEquals("2024-05-06 06:30:00", sleep.getEndTime());
        assertEquals(String.valueOf(7 * 3600 * 1000 + 30 * 60 * 1000), sleep.getSleepmillisecond());
        assertEquals("2", sleep.getSleeptype());
        assertEquals(1, db.getSleepDao().count());
        HearData heart = db.getHearDao().loadAll().get(0);
        assertEquals(72, heart.getHeartRate());
        assertEquals("2024-05-06", heart.getDate());
        Bloodpressure pressure = db.getBloodpressureDao().loadAll().get(0);
        assertEquals("120", pressure.getHeightBlood());
        assertEquals("80", pressure.getMinBlood());
        assertEquals("07:30", pressure.getHour());
        Oxygen oxygen = db.getOxygenDao().loadAll().get(0);
        assertEquals("98", oxygen.getOxygen());
        assertEquals("2024-05-06", oxygen.getDate());
        Stress day = db.getStressDao().loadAll().get(0);
        assertEquals("2024-05-06", day.getStressDate());
        // Payload index 18 lands at stored index 15, so the stored array holds the slots without
        // the three date bytes.
        assertEquals(40, day.getStressRaw()[15]);
        assertEquals(36.5, db.getTemperatureDao().loadAll().get(0).getBodyTemperature(), 0.001);
        assertEquals(7, db.getDaoSession().getDataSyncStatusDao().count()); // the next sync asks from now on
        assertFalse(EventBus.getDefault().getStickyEvent(MessageEvent.DataSync.SyncStatus.class).inSyncing());
    }

    /** A step record cut short is dropped; a history type the watch leaves unanswered times out, stays to ask again, and the sync goes on. */
    @Test
    public void aCutRecordIsDroppedAndAnUnansweredTypeTimesOut() {
        MainService.AUTO_HEART = true;
        // One full eight-byte record of 4321 steps from 07:00, then three bytes of a cut second
        // record; only the full one is stored.
        history(SyncPkt.SYNC_HISTORY_ID_PEDOMETER, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP, new byte[]{24, 5, 6, 7, 0, 0, 0x10, (byte) 0xE1, 8, 0, 0});
        history(SyncPkt.SYNC_HISTORY_ID_SPORTS, SyncPkt.KEY_SYNC_HISTORY_RSP, new byte[]{SyncPkt.SYNC_HISTORY_ID_SPORTS});

        MainService.syncData(true);
        // 30 s covers the time the unanswered heart-rate request needs to time out before the sync
        // goes on to sports.
        run(30000);

        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, db.getRunDao().count());
        assertEquals(0, db.getHearDao().count());
        assertEquals(1, db.getDaoSession().getDataSyncStatusDao().count());
        // The sports request being last shows that the sync went past the heart-rate type that
        // timed out.
        assertEquals(SyncPkt.SYNC_HISTORY_ID_SPORTS, lastWritten().getPayload()[0]);
        assertFalse(EventBus.getDefault().getStickyEvent(MessageEvent.DataSync.SyncStatus.class).inSyncing());
    }

    @Test
    public void theWatchsBatteryReplyIsPostedAsDevicePower() {
        // The battery reply is sent with its direction set, and its one payload byte is the
        // remaining power.
        watch.send(DevicePkt.newBuilder().setKey(DevicePkt.KEY_BATTERY_STATUS_RSP).setDirection(true).setValue(new byte[]{80}).getBytes());
        run(200);
        // Only the last event is checked, as others may be posted while the service runs.
        MessageEvent power = events.get(events.size() - 1);
        assertEquals(MessageEvent.MSG_CONSTANTS.DEVICE_POWER, power.getMessage());
        assertEquals(80, ((DevicePowerBean) power.getObject()).remainPower);
    }
}
