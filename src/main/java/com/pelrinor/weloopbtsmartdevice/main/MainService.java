/*
 * Runs as a started service whose single instance is kept in a static field, so screens use its
 * static methods without binding. Everything the watch sends arrives in onCommand_d2a, which
 * routes each packet by command and key to the step, history, sport, ECG, temperature, eSIM and
 * device handlers. A sync is a chain: each last answer, or a 15-second timeout on the main-thread
 * handler, starts the next request until the sport records end it. Connecting starts the firmware,
 * adaption and compat requests in that order; a drop clears the watch's switches and ends any sync
 * in progress.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.util.Consumer;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.BodyTemperatureParser;
import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.HistoryDataParser;
import com.obvelio.fundo.NotificationUtils;
import com.obvelio.fundo.SportsDataParser;
import com.obvelio.fundo.VersionUtils;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.obvelio.fundo.bean.BloodOxygenHistory;
import com.obvelio.fundo.bean.BloodPressureHistory;
import com.obvelio.fundo.bean.BodyTemperature;
import com.obvelio.fundo.bean.CustomClockDial;
import com.obvelio.fundo.bean.FirmwareCompatInfo;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.obvelio.fundo.bean.HeartRateHistory;
import com.obvelio.fundo.bean.HistoryData;
import com.obvelio.fundo.bean.LifeonEcg;
import com.obvelio.fundo.bean.SleepHistory;
import com.obvelio.fundo.bean.SportsHistory;
import com.obvelio.fundo.bean.StepHistory;
import com.obvelio.fundo.bean.StressHistory;
import com.obvelio.fundo.eSIM.ESIMWrapper;
import com.jalrarel.app.remotecamera.RemoteCamera;
import com.obvelio.utils.PhoneCallUtils;
import com.pelrinor.bluetoothservice.FindPhoneListener;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.DataSyncStatus;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Ecg;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DataSyncStatusDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.EcgDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.StressDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.WatchInfoDataDao;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.ClockDialPushController;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.bluetooth.pkt.FunDo.ClockMovementPkt;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.EcgPkt;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SportModePkt;
import com.valbelia.bluetooth.pkt.FunDo.SyncPkt;
import com.valbelia.bluetooth.pkt.FunDo.TemperaturePkt;
import com.valbelia.bluetooth.pkt.FunDo.eSIMPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.newui.home.DevicePowerBean;
import com.valbelia.fundo.btnotification.newui2.analysis.AnalysisLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The service that keeps the bound watch connected and carries what the screens ask of it. It
 * listens to KCTBluetoothManager for the connection and the watch's packets; posts the connection
 * (DeviceConnectivity), the watch's firmware (DeviceFirmwareInfo) and its adaption info
 * (DeviceAdaptiveInfo, which sets the feature switches below) as sticky events, in that order;
 * stores the health history and sport records a sync brings through the DAOs; and hands commands and pushes on to
 * KCTBluetoothManager.
 */
public class MainService extends Service implements IConnectListener {
    private static final String TAG = MainService.class.getSimpleName();

    /**
     * How long a sync waits for the watch's next packet before it counts as ended.
     */
    private static final long SYNC_TIMEOUT_MILLIS = 15 * 1000;

    /*
     * Feature switches of the connected watch, from its adaption info (WatchInfoData, "1" = the
     * watch has it). All false while no watch's info is known (ISSYNWATCHINFO false).
     */
    public static boolean SPORT;                        // sports
    public static boolean SLEEP;                        // sleeps
    public static boolean BLOOD_PRESSURE;               // blood
    public static boolean BLOOD_OXYGEN;                 // oxygen
    public static boolean STRESS;                       // stress
    public static boolean BODYTEMPERATURE;              // bodyTemperature
    public static boolean ECG;                          // ecg
    public static boolean AUTO_HEART;                   // autoheart
    public static boolean SUPPORT_CONT_RT_HR_MON;       // supportContRtHrMon
    public static boolean BPCORRECTION;                 // bpCorrection
    public static boolean MENSTRUAL_CYCLE;              // menstrualCycle
    public static boolean MENSTRUAL_REMIND;             // menstrualRemind
    public static boolean MESSAGE_PUSH;                 // appnotice
    public static boolean SMS_NOTIFICATION;             // smsnotice
    public static boolean CAMEAR;                       // smartphoto
    public static boolean SHOW_CAMERA;                  // showSmartPhoto
    public static boolean WATER_CLOCK;                  // drinknotice
    public static boolean SEDENTARY_CLOCK;              // longsit
    public static boolean ALARM_CLOCK;                  // smartalarm
    public static boolean FAZE_MODE;                    // nodisturb
    public static boolean GESTURE_CONTROL;              // raisingbright
    public static boolean WECHAT_SPORT;                 // wechatSport
    public static boolean REMIND_MODE;                  // remindMode
    public static boolean POINTER_CALIBRATION;          // pointerCalibration
    public static boolean FIRMWARE_SUPPORT;             // firware
    public static boolean DIAL_PUSH;                    // dialPush
    public static boolean SOS_CALL;                     // sos
    public static boolean ASSISTANT_INPUT;              // assistInput
    public static boolean FAPIAO;                       // invoiceTitle
    public static boolean SHOUKUANEWM;                  // receiptCode
    public static boolean CONSTANTS;                    // btcall: the watch takes the contacts
    public static boolean SYNCFREQUENTLYUSEDCONTACTS;   // syncFrequentlyUsedContacts
    public static boolean ESIM_2;                       // eSIM
    public static boolean GPSINTERCONNECTION;           // gpsInterconnection
    public static boolean SUPPORT_SPORTS_ASSISTANCE;    // sportsAssistance
    /**
     * The watch takes custom dials (asked from the watch itself once the adaption info is known).
     */
    public static boolean CUSTOM_CLOCK_DIAL_PUSH;
    /**
     * The switches above are those of the connected watch.
     */
    public static boolean ISSYNWATCHINFO;
    /**
     * The connection is limited for this watch: no reconnection until it is unlinked.
     */
    public static boolean LIMIT_CONNECTION;

    /**
     * Set in onCreate and cleared in onDestroy; the static entry points return false, do nothing
     * or throw while it is null.
     */
    private static MainService sInstance;

    /**
     * Main-looper handler: reconnects and both sync timeouts run on the main thread, and onDestroy
     * cancels them all at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The four helpers are created and started in onCreate and stopped in onDestroy, in the same
     * order.
     */
    private AGPSManager mAGPSManager;
    private WeatherManager mWeatherManager;
    private RemoteCamera mRemoteCamera;
    private FindPhoneListener mFindPhoneListener;
    /**
     * The weather protocol of the watch's compat info (2 on: the current temperature and the
     * place are pushed too).
     */
    private int mWeatherProto;

    /**
     * The last sync status posted; its inSyncing check keeps a second sync from starting while one
     * runs, and the progress fields let each step post the next count.
     */
    private MessageEvent.DataSync.SyncStatus mSyncStatus;
    /**
     * Non-null only while a sport sync runs; onCommand_d2a sends packets to onSportsPkt only then,
     * and startSportsSync refuses a second sync while it is set.
     */
    private SportsDataParser mSportsParser;
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the timeout that
     * postDelayed queued earlier.
     */
    private final Runnable mSportsSyncTimeout = this::finishSportsSync;
    /** The health history types still to ask a FunDo watch for, and the one asked now (null: none). */
    private final List<Integer> mHistoryIds = new ArrayList<>();
    /**
     * The history type asked for now; while it is set, SyncPkt packets go to the history handlers
     * and not to the sport parser.
     */
    private Integer mHistoryId;
    /**
     * The moment the current type was asked for; on a complete answer it becomes that type's last
     * synced time.
     */
    private Date mHistoryRequested;
    /**
     * A timeout ends the type as unanswered, so its last synced time is not moved forward.
     */
    private final Runnable mHistorySyncTimeout = () -> finishHistoryType(false);
    /** The ECG measurement the watch is streaming, and the recording a history sync is handing over. */
    private Ecg mExaminEcg;
    /**
     * mSyncedEcg and mLifeonEcg belong together: a Lifeon part sets both, and saveSyncedEcg stores
     * them and clears both.
     */
    private Ecg mSyncedEcg;
    private LifeonEcg mLifeonEcg;

    /**
     * Non-null from the start of a flash data push until its callback reports cancel, success or
     * error.
     */
    private PushFlashDataController mPushingFlashData;

    /**
     * Non-null while call-state listening is registered; start and stop check it so neither runs
     * twice.
     */
    private PhoneStateListener mCallListener;

    public static MainService getInstance() {
        return sInstance;
    }

    public static void start(Context context) {
        // Starting again while the service runs does not create a second instance; onStartCommand
        // is called again instead.
        context.startService(new Intent(context, MainService.class));
    }

    /**
     * Returning null means the service cannot be bound; it runs only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The order matters: sInstance is set before startCallService, which reads it, and the SDK is
     * initialised before this service registers as its listener.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        sInstance = this;
        BTNotificationApplication.kctSdkInit(this);
        AnalysisLog.getInstance().init(this);
        KCTBluetoothManager.getInstance().registerListener(this);
        EventBus.getDefault().register(this);

        mAGPSManager = new AGPSManager(this);
        mAGPSManager.onCreate();
        mWeatherManager = new WeatherManager(this);
        mWeatherManager.onCreate();
        mRemoteCamera = new RemoteCamera(this);
        mRemoteCamera.onCreate();
        mFindPhoneListener = new FindPhoneListener(this);
        mFindPhoneListener.onCreate();

        if (PhoneCallUtils.isNotifyUsable(this)) {
            startCallService();
        }
        // Posts the current connectivity right away so screens get a sticky state before any
        // connection change.
        postConnectivity();
        // Delay 0 still goes through the handler, so the connect attempt runs after onCreate
        // returns.
        reconnect(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills the process.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Tears down in the reverse of onCreate's order of registrations;
        // removeCallbacksAndMessages(null) drops a pending reconnect and both sync timeouts.
        stopCallService();
        mHandler.removeCallbacksAndMessages(null);
        mAGPSManager.onDestroy();
        mWeatherManager.onDestroy();
        mRemoteCamera.onDestroy();
        mFindPhoneListener.onDestroy();
        EventBus.getDefault().unregister(this);
        KCTBluetoothManager.getInstance().unregisterListener(this);
        sInstance = null;
        super.onDestroy();
    }

    // ---- connection ----

    /**
     * KCTBluetoothManager's state as BluetoothProfile's: 3 (connected) is 2, 2 (connecting) is 1,
     * the rest 0 (disconnected).
     */
    private static int toProfileState(int kctState) {
        // Example: KCTBluetoothManager.STATE_CONNECTED becomes 2, STATE_CONNECTING becomes 1, and
        // STATE_CONNECT_FAIL, like every other state, becomes 0.
        switch (kctState) {
            case KCTBluetoothManager.STATE_CONNECTED:
                return BluetoothProfile.STATE_CONNECTED;
            case KCTBluetoothManager.STATE_CONNECTING:
                return BluetoothProfile.STATE_CONNECTING;
            default:
                return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    public static MessageEvent.DeviceConnectivity getDeviceConnectivity(Context context) {
        // When no watch is bound, the state is reported as disconnected even if the SDK holds a
        // connection.
        boolean bounded = SharedPreUtil.alreadyBoundDevice(context);
        KCTBluetoothManager manager = KCTBluetoothManager.getInstance();
        BluetoothLeDevice leDevice = manager.getConnectLeDevice();
        int state = bounded ? toProfileState(manager.getConnectState()) : BluetoothProfile.STATE_DISCONNECTED;
        // The device is the SDK's connected one when there is one, otherwise the bound watch
        // rebuilt from the preferences; it can be null when neither exists.
        return new MessageEvent.DeviceConnectivity(bounded, leDevice != null ? leDevice : getLinkedLeDevice(context), 0, state);
    }

    public static int getDeviceConnectState(Context context) {
        return getDeviceConnectivity(context).state;
    }

    public static boolean isDeviceConnected(Context context) {
        return getDeviceConnectState(context) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The bound watch, null when none is bound.
     */
    public static BluetoothLeDevice getLinkedLeDevice(Context context) {
        // Rebuilt each call from the saved address, name and watch type; the stored watch type is
        // converted to the SDK's device type.
        BluetoothDevice device = SharedPreUtil.getDevice(context);
        if (device == null) {
            return null;
        }
        return new BluetoothLeDevice(device, SharedPreUtil.getDeviceName(context),
                Integer.valueOf(FunDo.watchTypeToDeviceType(SharedPreUtil.getWatchType(context))));
    }

    /**
     * Whether commands can reach the watch now; tells the user why not when they cannot.
     */
    public static boolean checkBluetoothStatus() {
        // Static, so the toasts use the application context; the Bluetooth adapter is checked
        // before the connection so the more basic problem is reported.
        Context context = BTNotificationApplication.getInstance();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(context, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isDeviceConnected(context)) {
            Toast.makeText(context, R.string.ble_not_connected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static void disconnect() {
        // Drops the link without forgetting the watch, so reconnect can bring it back later.
        KCTBluetoothManager.getInstance().disConnect_a2d();
    }

    /**
     * Tells the watch it is unbound, forgets it and drops the connection.
     */
    public static void unlinkDevice() {
        Context context = BTNotificationApplication.getInstance();
        // A connected watch is told of the unbind first; otherwise the link is dropped at once.
        if (isDeviceConnected(context)) {
            // the link drops once the watch has been told, after the request in flight (a disconnect at once would drop it)
            KCTBluetoothManager.getInstance().exec(com.valbelia.bluetooth.conn.Cmd.newBuilder(DevicePkt.newBuilder().setKey(DevicePkt.KEY_UNBOND_REQ))
                    .priority(Integer.MAX_VALUE).waitResponse(false).maxRetry(0).callback(new com.valbelia.bluetooth.conn.Cmd.Callback() {
                        @Override
                        public void onSent(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, boolean isRetransmit) {
                            // waitResponse(false) and maxRetry(0) make onSent the end of the
                            // exchange, so the link drops as soon as the request has gone out.
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }

                        @Override
                        public void onFailure(com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable err) {
                            // A failed send still drops the link, so the watch is disconnected
                            // whichever way the request ends.
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }
                    }).build());
        } else {
            KCTBluetoothManager.getInstance().disConnect_a2d();
        }
        // Cleared before the new sticky state is posted, so no screen sees a disconnected watch
        // that still has feature switches.
        clearWatchInfo();
        LIMIT_CONNECTION = false;
        SharedPreUtil.savePre(context, "USER", "MAC", "");
        SharedPreUtil.savePre(context, "USER", "WATCH", "");
        SharedPreUtil.savePre(context, "USER", "DEVICE_NAME", "");
        // Removes the SDK's stored pairing authorisation as well as the app's own record of the
        // watch.
        KCTBluetoothManager.getInstance().cleanBondAuthInfo();
        // Replaces the sticky connectivity, so a screen that opens later sees no bound watch.
        EventBus.getDefault().postSticky(new MessageEvent.DeviceConnectivity(false, null, 0, BluetoothProfile.STATE_DISCONNECTED));
    }

    /**
     * Forgets what is known of the watch: its firmware, adaption info and feature switches.
     */
    public static void clearWatchInfo() {
        // With null every switch and ISSYNWATCHINFO become false.
        applyWatchInfo(null);
        CUSTOM_CLOCK_DIAL_PUSH = false;
        LIMIT_CONNECTION = false;
        // Removing the sticky events stops a screen registering later from receiving the previous
        // watch's firmware and adaption info.
        EventBus.getDefault().removeStickyEvent(MessageEvent.DeviceFirmwareInfo.class);
        EventBus.getDefault().removeStickyEvent(MessageEvent.DeviceAdaptiveInfo.class);
    }

    public static boolean isWoman() {
        return !SharedPreUtil.getSex(BTNotificationApplication.getInstance(), true);
    }

    private void postConnectivity() {
        // Sticky, so a screen that registers later still gets the latest state.
        EventBus.getDefault().postSticky(getDeviceConnectivity(this));
    }

    /**
     * Connects the bound watch after the delay, unless it is connected or the connection is
     * limited.
     */
    private void reconnect(long delayMillis) {
        // State is checked when the Runnable runs, not when it is queued, so a connection made
        // during the delay is left alone.
        mHandler.postDelayed(() -> {
            BluetoothLeDevice leDevice = getLinkedLeDevice(this);
            // && binds tighter than ||: the attempt is skipped when no watch is bound, when the
            // connection is limited, or when the SDK is in any state other than none or failed;
            // for example, while connecting it is skipped.
            if (leDevice == null || LIMIT_CONNECTION
                    || KCTBluetoothManager.getInstance().getConnectState() != KCTBluetoothManager.STATE_NONE
                    && KCTBluetoothManager.getInstance().getConnectState() != KCTBluetoothManager.STATE_CONNECT_FAIL) {
                return;
            }
            Log.i(TAG, "reconnect " + leDevice.getAddress());
            KCTBluetoothManager.getInstance().connect(leDevice);
        }, delayMillis);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReconnect(MessageEvent.DeviceReconnect event) {
        // An event with reconnect false is ignored.
        if (event.reconnect) {
            reconnect(event.delayMillis);
        }
    }

    /**
     * Connected: binds the watch the first time, posts the state, then starts the firmware,
     * adaption and compat chain. None or failed: clears the watch's data and ends any sync. Any
     * other state only reposts connectivity.
     */
    @Override
    public void onConnectState(int gattStatus, int state) {
        Log.i(TAG, "onConnectState " + KCTBluetoothManager.stateString(state));
        if (state == KCTBluetoothManager.STATE_CONNECTED) {
            BluetoothLeDevice leDevice = KCTBluetoothManager.getInstance().getConnectLeDevice();
            // The watch the app connects to is the bound one.
            if (leDevice != null && !SharedPreUtil.alreadyBoundDevice(this)) {
                // Address, watch type and name are saved only when no watch is bound yet, so a
                // later connection never overwrites the bound watch.
                SharedPreUtil.savePre(this, "USER", "MAC", leDevice.getAddress());
                SharedPreUtil.savePre(this, "USER", "WATCH", String.valueOf(FunDo.deviceTypeToWatchType(leDevice.getDeviceType())));
                SharedPreUtil.savePre(this, "USER", "DEVICE_NAME", leDevice.getName() != null ? leDevice.getName() : "");
            }
            postConnectivity();
            // The firmware info must come first: its platform code selects the adaption info that
            // sets the feature switches.
            requestFirmwareInfo();
        } else {
            if (state == KCTBluetoothManager.STATE_NONE || state == KCTBluetoothManager.STATE_CONNECT_FAIL) {
                // clearWatchInfo resets LIMIT_CONNECTION, so it is saved and restored around the
                // call to keep a limited watch from reconnecting after a drop.
                boolean limitConnection = LIMIT_CONNECTION;
                clearWatchInfo();
                LIMIT_CONNECTION = limitConnection;
                // The eSIM helper is shut down on a drop; onAdaptionInfo starts it again when the
                // next watch supports eSIM.
                ESIMWrapper.getInstance(getApplication()).destroy();
                // Ends the history sync without saving any synced times, and cancels its timeout
                // so it cannot ask for the next type.
                mHistoryIds.clear();
                mHistoryId = null;
                mHandler.removeCallbacks(mHistorySyncTimeout);
                if (mSportsParser != null) {
                    finishSportsSync();
                }
                // Posting progress equal to the maximum marks the sync as over, so screens stop
                // waiting for it.
                if (mSyncStatus != null && mSyncStatus.inSyncing()) {
                    postSyncStatus(mSyncStatus.progressMax, mSyncStatus.progressMax);
                }
            }
            postConnectivity();
        }
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
    }

    @Override
    public void onScanDevice(BluetoothLeDevice device) {
    }

    // ---- firmware and adaption info ----

    private void requestFirmwareInfo() {
        // callbackOnMainThread keeps onFirmwareInfo on the main thread, with the handler and the
        // MAIN EventBus subscribers; a failed or unsupported request leaves the switches off.
        FunDo.with(this).getFirmwareInfo().callbackOnMainThread(true).enqueue(new Callback<FirmwareInfo>() {
            @Override
            public void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, FirmwareInfo info) {
                if (info != null) {
                    onFirmwareInfo(info);
                }
            }

            @Override
            public void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts) {
                Log.w(TAG, "getFirmwareInfo: unsupported");
            }

            @Override
            public void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable) {
                Log.w(TAG, "getFirmwareInfo: " + throwable);
            }
        });
    }

    private void onFirmwareInfo(FirmwareInfo info) {
        // & 0xFFFFFF keeps the low 24 bits of the version code: for example, 0x01020304 becomes
        // 0x020304; the last argument is passed as -1.
        MessageEvent.DeviceFirmwareInfo firmwareInfo = new MessageEvent.DeviceFirmwareInfo(
                info.versionCode & 0xFFFFFF, info.braceletType, info.platformCode, -1);
        SharedPreUtil.savePre(this, "FIRMEWAREINFO", "FIRMEWAREVERSION", firmwareInfo.version);
        SharedPreUtil.savePre(this, "FIRMEWAREINFO", "PROTOCOL_VERSION", info.protocolVersion != null ? info.protocolVersion : "");
        SharedPreUtil.setParam(this, "FIRMEWAREINFO", "ADAPTATION_NUMBER", info.platformCode);
        SharedPreUtil.setParam(this, "FIRMEWAREINFO", "HARDWARE_PLAT", info.braceletType);
        // Posted sticky before the adaption info, so a screen receiving the adaption info already
        // has the firmware.
        EventBus.getDefault().postSticky(firmwareInfo);
        onAdaptionInfo(info.platformCode);
        requestCompatInfo();
    }

    /**
     * The compat info gives the AGPS chip type (AGPSManager then asks the watch for its AGPS data
     * version) and the weather protocol (WeatherManager queries the weather from it).
     */
    private void requestCompatInfo() {
        // Answered on the main thread; nothing changes when the watch gives no info.
        FunDo.with(this).getFirmwareCompatInfo().callbackOnMainThread(true).enqueue(new Callback<FirmwareCompatInfo>() {
            @Override
            public void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, FirmwareCompatInfo info) {
                if (info == null) {
                    return;
                }
                // Kept for onWeatherQueried, which pushes the current temperature and the place
                // only when the protocol is 2 or more.
                mWeatherProto = info.weatherProto;
                SharedPreUtil.setParam(MainService.this, "FLASH_INFO", "AGPS_CHIP_TYPE", info.GPSChipType);
                // Chip type 0 skips the AGPS request; otherwise the watch is asked for its AGPS
                // data version, and the reply comes back through onCommand_d2a as a FlashData
                // GetVersionResponse.
                if (info.GPSChipType != 0) {
                    KCTBluetoothManager.getInstance().sendCommand_a2d(FlashDataPkt.newBuilder().setKey(FlashDataPkt.KEY_GET_DATA_VER_REQ)
                            .setValue(new byte[]{FlashDataPkt.CATEGORY_AGPS}).getBytes());
                }
                // Every device type other than BLE is reported as MTK; the protocol number is
                // passed as text.
                EventBus.getDefault().post(new MessageEvent.WeatherCompatInfo(device.getDeviceType() == FunDo.DEVICE_TYPE_BLE
                        ? MessageEvent.WeatherCompatInfo.DevType.BLE : MessageEvent.WeatherCompatInfo.DevType.MTK, String.valueOf(info.weatherProto)));
            }

            @Override
            public void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts) {
                Log.w(TAG, "getFirmwareCompatInfo: unsupported");
            }

            @Override
            public void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable) {
                Log.w(TAG, "getFirmwareCompatInfo: " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdaptionInfoDataUpdated(MessageEvent.AdaptionInfoDataUpdated event) {
        MessageEvent.DeviceFirmwareInfo firmwareInfo = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceFirmwareInfo.class);
        if (firmwareInfo != null && isDeviceConnected(this)) {
            onAdaptionInfo(firmwareInfo.platformCode);
        }
    }

    /**
     * Takes the newest adaption info stored for the watch's platform code, sets the feature
     * switches from it and posts it.
     */
    private void onAdaptionInfo(int platformCode) {
        // The platform code is matched as text against Number, and the newest row by UpdateTimes
        // is taken; with no row, every switch becomes false and the event carries null.
        List<WatchInfoData> list = DBHelper.getInstance(getApplicationContext()).getWatchInfoDataDao().queryBuilder()
                .where(WatchInfoDataDao.Properties.Number.eq(String.valueOf(platformCode)))
                .orderDesc(WatchInfoDataDao.Properties.UpdateTimes)
                .limit(1)
                .list();
        WatchInfoData watchInfoData = list.isEmpty() ? null : list.get(0);
        applyWatchInfo(watchInfoData);
        MessageEvent.DeviceAdaptiveInfo adaptiveInfo = new MessageEvent.DeviceAdaptiveInfo(platformCode, watchInfoData);
        EventBus.getDefault().postSticky(adaptiveInfo);
        // Only the exact text "1" posts the limit event.
        if (watchInfoData != null && "1".equals(watchInfoData.getLimitConnection())) {
            EventBus.getDefault().postSticky(new MessageEvent.LimitConnection(adaptiveInfo));
        }
        // eSIM and custom dial support follow from the switches just applied, so they are checked
        // only after applyWatchInfo.
        if (ESIM_2) {
            ESIMWrapper.getInstance(getApplication()).init();
            ESIMWrapper.getInstance(getApplication()).prepare();
        }
        if (DIAL_PUSH) {
            requestCustomClockDialStatus();
        }
    }

    /**
     * Only the exact text "1" turns a switch on; null, "0" or any other value turns it off.
     */
    private static void applyWatchInfo(WatchInfoData w) {
        ISSYNWATCHINFO = w != null;
        SPORT = w != null && "1".equals(w.getSports());
        SLEEP = w != null && "1".equals(w.getSleeps());
        BLOOD_PRESSURE = w != null && "1".equals(w.getBlood());
        BLOOD_OXYGEN = w != null && "1".equals(w.getOxygen());
        STRESS = w != null && "1".equals(w.getStress());
        BODYTEMPERATURE = w != null && "1".equals(w.getBodyTemperature());
        ECG = w != null && "1".equals(w.getEcg());
        AUTO_HEART = w != null && "1".equals(w.getAutoheart());
        SUPPORT_CONT_RT_HR_MON = w != null && "1".equals(w.getSupportContRtHrMon());
        BPCORRECTION = w != null && "1".equals(w.getBpCorrection());
        MENSTRUAL_CYCLE = w != null && "1".equals(w.getMenstrualCycle());
        MENSTRUAL_REMIND = w != null && "1".equals(w.getMenstrualRemind());
        MESSAGE_PUSH = w != null && "1".equals(w.getAppnotice());
        SMS_NOTIFICATION = w != null && "1".equals(w.getSmsnotice());
        CAMEAR = w != null && "1".equals(w.getSmartphoto());
        SHOW_CAMERA = w != null && "1".equals(w.getShowSmartPhoto());
        WATER_CLOCK = w != null && "1".equals(w.getDrinknotice());
        SEDENTARY_CLOCK = w != null && "1".equals(w.getLongsit());
        ALARM_CLOCK = w != null && "1".equals(w.getSmartalarm());
        FAZE_MODE = w != null && "1".equals(w.getNodisturb());
        GESTURE_CONTROL = w != null && "1".equals(w.getRaisingbright());
        WECHAT_SPORT = w != null && "1".equals(w.getWechatSport());
        REMIND_MODE = w != null && "1".equals(w.getRemindMode());
        POINTER_CALIBRATION = w != null && "1".equals(w.getPointerCalibration());
        FIRMWARE_SUPPORT = w != null && "1".equals(w.getFirware());
        DIAL_PUSH = w != null && "1".equals(w.getDialPush());
        SOS_CALL = w != null && "1".equals(w.getSos());
        ASSISTANT_INPUT = w != null && "1".equals(w.getAssistInput());
        FAPIAO = w != null && "1".equals(w.getInvoiceTitle());
        SHOUKUANEWM = w != null && "1".equals(w.getReceiptCode());
        CONSTANTS = w != null && "1".equals(w.getBtcall());
        SYNCFREQUENTLYUSEDCONTACTS = w != null && "1".equals(w.getSyncFrequentlyUsedContacts());
        ESIM_2 = w != null && "1".equals(w.getESIM());
        GPSINTERCONNECTION = w != null && "1".equals(w.getGpsInterconnection());
        SUPPORT_SPORTS_ASSISTANCE = w != null && "1".equals(w.getSportsAssistance());
    }

    private void requestCustomClockDialStatus() {
        FunDo.with(this).customClockDialGetStatus().callbackOnMainThread(true).enqueue(new Callback<CustomClockDial.Status>() {
            @Override
            public void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts, CustomClockDial.Status status) {
                // Set from the watch's own answer; a null status counts as no support.
                CUSTOM_CLOCK_DIAL_PUSH = status != null && status.supportCustom;
            }

            @Override
            public void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkts) {
                CUSTOM_CLOCK_DIAL_PUSH = false;
            }

            @Override
            public void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable throwable) {
                // A failure leaves the switch as it was: false after clearWatchInfo, or its
                // earlier value when the adaption info is reapplied.
                Log.w(TAG, "customClockDialGetStatus: " + throwable);
            }
        });
    }

    public boolean isESIMReady() {
        // Asks the eSIM helper directly; no state is kept here.
        return ESIMWrapper.getInstance(getApplication()).isReady();
    }

    // ---- commands and data from the watch ----

    /**
     * Sends an L2 (cmd, version, key, length, value; see L2Bean) to the watch in a packet of its
     * own.
     */
    public static boolean writeToDevice(byte[] l2, boolean isImmediate) {
        // Returns what the SDK's send returns; isImmediate is passed through unchanged.
        return KCTBluetoothManager.getInstance().sendCommand_a2d(FunDoPkt.Factory.valueOfL2(l2).getBytes(), isImmediate);
    }

    /**
     * Routing: data that is not a FunDo packet is dropped; each command and key then selects one
     * handler, and packets matching no case are ignored.
     */
    @Override
    public void onCommand_d2a(byte[] data) {
        if (!FunDoPkt.looksLikeFunDoPkt(data)) {
            return;
        }
        FunDoPkt pkt = FunDoPkt.Factory.valueOf(data);
        switch (pkt.getCmd()) {
            case SyncPkt.CMD:
            case SportModePkt.CMD:
                // The current steps reply is handled first, even during a sync; other SyncPkt
                // packets go to the history handlers while a type is asked, and otherwise to the
                // sport parser, which also takes every SportModePkt.
                if (pkt.getCmd() == SyncPkt.CMD && pkt.getKey() == SyncPkt.KEY_SYNC_CURRENT_STEPS_RSP) {
                    onCurrentSteps(pkt.getPayload());
                } else if (mHistoryId != null && pkt.getCmd() == SyncPkt.CMD) {
                    // The sport records reply is a SyncPkt too; it reaches onSportsPkt only
                    // because finishHistoryType clears mHistoryId before asking for the sport
                    // records.
                    onHistoryPkt(pkt);
                } else if (mSportsParser != null) {
                    onSportsPkt(pkt);
                }
                break;
            case eSIMPkt.CMD:
                onESIMPkt(pkt);
                break;
            case EcgPkt.CMD:
                if (pkt.getKey() == EcgPkt.KEY_SYNC_HISTORY_RSP || pkt.getKey() == EcgPkt.KEY_ON_LIFEON_ECG_CONTENT) {
                    // History replies go to onEcgHistory whether a sync or the ECG history screen
                    // asked for them; every other ECG key is a live measurement.
                    onEcgHistory(pkt);
                } else {
                    onEcgPkt(pkt);
                }
                break;
            case TemperaturePkt.CMD:
                if (pkt.getKey() == TemperaturePkt.KEY_ON_TEMPERATURE || pkt.getKey() == TemperaturePkt.KEY_ON_TEMPERATURE_NEW) {
                    // Live readings are stored and posted one by one; temperature history replies
                    // are taken only while the temperature type is the one being synced.
                    onTemperatureMeasured(BodyTemperatureParser.parse(pkt), false);
                } else if (mHistoryId != null && mHistoryId == DataSyncStatus.DATE_CATEGORY_bodyTemperature
                        && (pkt.getKey() == TemperaturePkt.KEY_GET_TEMPERATURE_RSP || pkt.getKey() == TemperaturePkt.KEY_GET_TEMPERATURE_RSP_NEW)) {
                    onHistoryPkt(pkt);
                }
                break;
            case DevicePkt.CMD:
                if (pkt.getKey() == DevicePkt.KEY_BATTERY_STATUS_RSP && pkt.getPayload().length > 0) {
                    DevicePowerBean bean = new DevicePowerBean();
                    // & 0xFF reads the byte unsigned: 0xC8 is -56 as a Java byte but 200 here.
                    bean.remainPower = pkt.getPayload()[0] & 0xFF;
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.MSG_CONSTANTS.DEVICE_POWER, bean));
                } else if (pkt.getKey() == DevicePkt.KEY_SYNC_CONTACTS) {
                    // the watch has taken a block of contacts: the next one goes
                    EventBus.getDefault().post(new MessageEvent.SyncConstants.Response());
                }
                break;
            case FlashDataPkt.CMD:
                // payload: category, version[4]
                if (pkt.getKey() == FlashDataPkt.KEY_GET_DATA_VER_RSP && pkt.getPayload().length >= 5) {
                    // Example: payload {category, 0x00, 0x00, 0x01, 0x00} gives version 256; the
                    // packet's sequence number goes with it.
                    EventBus.getDefault().post(new MessageEvent.FlashData.GetVersionResponse(pkt.getSeq(),
                            pkt.getPayload()[0] & 0xFF, Endian.Big.toInt32(pkt.getPayload(), 1)));
                }
                break;
            case ClockMovementPkt.CMD:
                // the watch's hands are in calibration mode: the home screen opens the calibration screen
                if (pkt.getKey() == ClockMovementPkt.KEY_ENTER) {
                    // Posted as a plain MessageEvent carrying only the "send_calibration" message.
                    EventBus.getDefault().post(new MessageEvent("send_calibration"));
                }
                break;
        }
    }

    /**
     * Stores the body temperatures the watch has just measured (or handed over from its history),
     * then tells the screens.
     */
    private void onTemperatureMeasured(List<BodyTemperature> temperatures, boolean isHistory) {
        // A null parse result stores nothing and posts nothing.
        if (temperatures == null) {
            return;
        }
        String mac = SharedPreUtil.getDeviceAddress(this);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        List<Temperature> entities = new ArrayList<>();
        for (BodyTemperature t : temperatures) {
            // The id is null so AUTOINCREMENT assigns it; the entity then carries that id in the
            // events posted below.
            Temperature entity = new Temperature(null, mac, day.format(t.date), t.date, t.bodyTemperature,
                    t.surfaceTemperature, t.ambientTemperature, t.mode, t.bodyTemperature);
            // Inserted one row at a time, so readings stored before a failing insert stay stored.
            DBHelper.getInstance(getApplicationContext()).getTemperatureDao().insert(entity);
            entities.add(entity);
            if (!isHistory) {
                // Live readings post one event each; history posts one event for the whole batch
                // below.
                EventBus.getDefault().post(new MessageEvent.BodyTemperature.OnInstantMeasure(t, entity));
            }
        }
        if (isHistory) {
            EventBus.getDefault().post(new MessageEvent.BodyTemperature.OnSyncHistory(temperatures, entities));
        }
    }

    private void onESIMPkt(FunDoPkt pkt) {
        byte[] payload = pkt.getPayload();
        // Any key other than the two handled is ignored.
        switch (pkt.getKey()) {
            case eSIMPkt.KEY_PREPARE_DATA_RSP:
                // 1: the watch's eSIM takes data now, 0: not yet; nothing else: no eSIM.
                MessageEvent.ESIM.Prepare.State state = payload.length == 0 ? MessageEvent.ESIM.Prepare.State.UNSUPPORTED
                        : payload[0] == 1 ? MessageEvent.ESIM.Prepare.State.READY
                        : payload[0] == 0 ? MessageEvent.ESIM.Prepare.State.UNREADY
                        : MessageEvent.ESIM.Prepare.State.UNSUPPORTED;
                // Examples: {1} gives READY, {0} UNREADY, {2} or an empty payload UNSUPPORTED.
                EventBus.getDefault().post(new MessageEvent.ESIM.Prepare(state));
                break;
            case eSIMPkt.KEY_PUSH_DATA_RSP:
                EventBus.getDefault().post(new MessageEvent.ESIM.WriteDataResponse(payload));
                break;
        }
    }

    /**
     * The ECG packets of command 0x11 (the history replies: onEcgHistory). The code gives no layout
     * for their payloads; these are the plainest that fit EcgPkt and the events the ECG screen
     * reads. A time is 6 bytes since 2000, a heart rate one byte (0: none), a lead sample a
     * big-endian int16.
     * - KEY_ON_START: the measurement's state, 1 started, 0 ended.
     * - KEY_CONFIGURATION: speed, gain, sampling rate and a big-endian uint16 dimension, kept where
     *   the ECG screens read them.
     * - KEY_CONTENT: a heart rate, then lead samples.
     * - KEY_EXAMIN_START: the time; speed, gain, sampling rate and dimension are InstantExamin's.
     * - KEY_EXAMIN_VALUE: the time, a heart rate, then lead samples.
     * - KEY_EXAMIN_FINISH: the time, then an error code (0: none); the measurement is stored.
     */
    private void onEcgPkt(FunDoPkt pkt) {
        byte[] payload = pkt.getPayload();
        switch (pkt.getKey()) {
            case EcgPkt.KEY_ON_START:
                if (payload.length > 0) {
                    // The state byte is passed signed as it stands; an empty payload posts
                    // nothing.
                    EventBus.getDefault().post(new MessageEvent.Ecg.Instant.Measure(payload[0]));
                }
                break;
            case EcgPkt.KEY_CONFIGURATION:
                // Needs 5 bytes: speed, gain and rate at 0 to 2, and the uint16 dimension at 3 and
                // 4.
                if (payload.length >= 5) {
                    SharedPreUtil.setParam(this, "USER", "ECG_SPEED", payload[0] & 0xFF);
                    SharedPreUtil.setParam(this, "USER", "ECG_GAIN", payload[1] & 0xFF);
                    SharedPreUtil.setParam(this, "USER", "ECG_RATE", payload[2] & 0xFF);
                    SharedPreUtil.setParam(this, "USER", "ECG_DIMENSION", Endian.Big.toUint16(payload, 3));
                }
                break;
            case EcgPkt.KEY_CONTENT:
                if (payload.length > 0) {
                    // The heart rate is read unsigned; the samples start at byte 1.
                    EventBus.getDefault().post(new MessageEvent.Ecg.Instant.Content(payload[0] & 0xFF, leadData(payload, 1)));
                }
                break;
            case EcgPkt.KEY_EXAMIN_START:
                // Needs the 6 time bytes; a new measurement replaces any unfinished one.
                if (payload.length >= 6) {
                    Date time = ecgTime(payload);
                    mExaminEcg = new Ecg(time);
                    EventBus.getDefault().post(new MessageEvent.Ecg.InstantExamin.Start(time));
                }
                break;
            case EcgPkt.KEY_EXAMIN_VALUE:
                if (payload.length >= 7) {
                    Date time = ecgTime(payload);
                    // Value packets carry the measurement's start time, so a time differing from
                    // the kept record's start begins a new record.
                    if (mExaminEcg == null || mExaminEcg.timestampSeconds != time.getTime() / 1000) {
                        mExaminEcg = new Ecg(time); // its start was missed
                    }
                    // Samples start after the 6 time bytes and the heart rate byte: a 12-byte
                    // payload gives (12 - 7) / 2 = 2 samples, and an odd last byte is dropped.
                    int[] leadData = leadData(payload, 7);
                    mExaminEcg.appendHeart(payload[6] & 0xFF);
                    for (int d : leadData) {
                        mExaminEcg.appendLeadData(d);
                    }
                    // the screen appends later packets to the record it is handed: it gets a copy of the one stored
                    EventBus.getDefault().post(new MessageEvent.Ecg.InstantExamin.Content(time, payload[6] & 0xFF, leadData, copyOf(mExaminEcg)));
                }
                break;
            case EcgPkt.KEY_EXAMIN_FINISH:
                if (payload.length >= 7) {
                    // The field is cleared before storing, so a start arriving later begins with a
                    // fresh record.
                    Ecg ecg = mExaminEcg;
                    mExaminEcg = null;
                    // Stored only when the watch reports error 0 and the record passes isValid;
                    // the Finish event is posted in every case, with a null record when none was
                    // kept.
                    if (ecg != null && payload[6] == 0 && ecg.isValid()) {
                        saveEcgData(ecg);
                    }
                    EventBus.getDefault().post(new MessageEvent.Ecg.InstantExamin.Finish(ecgTime(payload), payload[6] & 0xFF, ecg));
                }
                break;
        }
    }

    private static Ecg copyOf(Ecg ecg) {
        // The constructor takes the stored fields; timestampSeconds and the lead samples are set
        // after it.
        Ecg copy = new Ecg(ecg.getId(), ecg.getMac(), ecg.getDate(), ecg.getBinTime(), ecg.getHearts(), ecg.getEcgs());
        copy.timestampSeconds = ecg.timestampSeconds;
        copy.leadDataList.addAll(ecg.leadDataList);
        return copy;
    }

    private static Date ecgTime(byte[] payload) {
        // Reads 6 bytes from the start of the payload, counted from 2000.
        return com.obvelio.fundo.Utils.makeCalendarBySince2000(payload, 0, 6).getTime();
    }

    /** The big-endian int16 lead samples from the offset on. */
    private static int[] leadData(byte[] payload, int offset) {
        // Math.max keeps a payload shorter than the offset from making a negative size: length 4
        // at offset 7 gives (4 - 7) / 2 = -1, so 0 samples.
        int[] leadData = new int[Math.max(0, (payload.length - offset) / 2)];
        for (int i = 0; i < leadData.length; i++) {
            leadData[i] = Endian.Big.toInt16(payload, offset + 2 * i);
        }
        return leadData;
    }

    /**
     * Stores the ECG recordings the watch hands over (asked for by a sync or by the ECG history
     * screen) and tells the history screen; a sync goes on with its next type. The code gives no
     * layout for these replies; the plainest that fit EcgPkt and LifeonEcg:
     * - KEY_SYNC_HISTORY_RSP: part of a recording, as KEY_EXAMIN_VALUE (see onEcgPkt); an empty
     *   payload: the watch has none.
     * - KEY_ON_LIFEON_ECG_CONTENT: one second of a recording of a Lifeon module, its start
     *   (big-endian uint32 seconds since 1970), then 250 lead samples of one signed byte each.
     * The parts with one start make one recording, complete when the next one starts or the reply
     * ends (no next packet).
     */
    private void onEcgHistory(FunDoPkt pkt) {
        byte[] payload = pkt.getPayload();
        // Needs the 6 time bytes and the heart rate; shorter payloads, such as the empty one of a
        // watch with no recordings, add nothing but still reach the end-of-reply check below.
        if (pkt.getKey() == EcgPkt.KEY_SYNC_HISTORY_RSP && payload.length >= 7) {
            Date time = ecgTime(payload);
            // A different start closes the recording built so far: it is stored before the new one
            // begins.
            if (mSyncedEcg == null || mSyncedEcg.timestampSeconds != time.getTime() / 1000) {
                saveSyncedEcg();
                mSyncedEcg = new Ecg(time);
            }
            mSyncedEcg.appendHeart(payload[6] & 0xFF);
            for (int d : leadData(payload, 7)) {
                mSyncedEcg.appendLeadData(d);
            }
        } else if (pkt.getKey() == EcgPkt.KEY_ON_LIFEON_ECG_CONTENT && payload.length >= 4) {
            // Example: a 254-byte payload is 4 bytes of start seconds plus 250 samples, one second
            // of signal.
            long seconds = Endian.Big.toUint32(payload, 0);
            if (mLifeonEcg == null || mLifeonEcg.timestampSeconds != seconds) {
                saveSyncedEcg();
                mLifeonEcg = new LifeonEcg(seconds);
                // The Ecg gets the same start as the Lifeon record, in milliseconds.
                mSyncedEcg = new Ecg(new Date(seconds * 1000));
            }
            mLifeonEcg.append(payload, 4);
            // One packet is one second, so secondCount is the number of packets received for this
            // start.
            mLifeonEcg.secondCount++;
            for (int i = 4; i < payload.length; i++) {
                // Each byte widens to int with its sign, so 0xFF becomes -1.
                mSyncedEcg.appendLeadData(payload[i]);
            }
        }
        // True only when the sync asked for ECG; a request from the history screen leaves the
        // sync's state and timeout untouched.
        boolean syncing = mHistoryId != null && mHistoryId == SyncPkt.SYNC_ID_ECG;
        // More packets follow: the sync's timeout starts over. The last packet stores the final
        // recording and reports all done.
        if (pkt.hasNextPkt()) {
            if (syncing) {
                mHandler.removeCallbacks(mHistorySyncTimeout);
                mHandler.postDelayed(mHistorySyncTimeout, SYNC_TIMEOUT_MILLIS);
            }
        } else {
            // The last recording has no next start to close it, so it is stored here.
            saveSyncedEcg();
            EventBus.getDefault().postSticky(new MessageEvent.Ecg.SyncMeasureHistory(MessageEvent.Ecg.SyncMeasureHistory.Stage.ALL_COMPLETE));
            if (syncing) {
                finishHistoryType(true);
            }
        }
    }

    /**
     * Stores the recording synced so far, in place of the one of the same start handed over
     * before (the history screen asks for all each time); a Lifeon recording is kept as its file too.
     */
    private void saveSyncedEcg() {
        // Stored only when the recording is valid, and for a Lifeon recording only when the Lifeon
        // record is valid too.
        if (mSyncedEcg != null && mSyncedEcg.isValid() && (mLifeonEcg == null || mLifeonEcg.isValid())) {
            if (mLifeonEcg != null) {
                mLifeonEcg.save(this);
            }
            mSyncedEcg.setMac(SharedPreUtil.getDeviceAddress(this));
            // Looks for a row of the same watch and start; taking its id makes insertOrReplace
            // overwrite that row instead of adding another each time the history is fetched again.
            Ecg old = BTNotificationApplication.getDaoSession(this).getEcgDao().queryBuilder()
                    .where(EcgDao.Properties.Mac.eq(mSyncedEcg.getMac()), EcgDao.Properties.BinTime.eq(mSyncedEcg.getBinTime()))
                    .limit(1).unique();
            if (old != null) {
                mSyncedEcg.setId(old.getId());
            }
            saveEcgData(mSyncedEcg);
            EventBus.getDefault().postSticky(new MessageEvent.Ecg.SyncMeasureHistory(MessageEvent.Ecg.SyncMeasureHistory.Stage.ONE_COMPLETE));
        }
        // Cleared whether or not anything was stored, so an invalid recording is dropped.
        mSyncedEcg = null;
        mLifeonEcg = null;
    }

    // ---- sync ----

    private void postSyncStatus(int progressMax, int progress) {
        // A new status object each time; it is kept for the next step's counts and posted sticky
        // for screens that register later.
        mSyncStatus = new MessageEvent.DataSync.SyncStatus(progressMax, progress);
        EventBus.getDefault().postSticky(mSyncStatus);
    }

    /**
     * Asks the connected watch for the records it has that the app does not have yet; the sync
     * status is posted as it goes.
     */
    public static void syncData(boolean isManual) {
        MainService service = sInstance;
        // Nothing happens without a running service and a connected watch, and a call during a
        // sync is ignored.
        if (service == null || !isDeviceConnected(service)) {
            return;
        }
        if (service.mSyncStatus != null && service.mSyncStatus.inSyncing()) {
            return;
        }
        Log.i(TAG, "syncData(isManual=" + isManual + ")");
        // 0 of 1 marks a sync as running at once, before its real size is known.
        service.postSyncStatus(1, 0);
        BluetoothLeDevice leDevice = KCTBluetoothManager.getInstance().getConnectLeDevice();
        // Used only for Android watches; FunDo watches look up their own start time once the
        // history types are done.
        Calendar since = service.getNewestSportStart(leDevice.getAddress());
        boolean started;
        switch (leDevice.getDeviceType()) {
            case FunDo.DEVICE_TYPE_BLE:
                started = service.startHistorySync();
                break;
            case FunDo.DEVICE_TYPE_ANDROID:
                // Android watches sync only sport records, and only when their adaption info
                // allows sports; other device types sync nothing.
                started = SPORT && syncSports07(since);
                break;
            default:
                started = false;
                break;
        }
        if (!started) {
            // 1 of 1 ends the sync at once when nothing was started.
            service.postSyncStatus(1, 1);
        }
    }

    /**
     * Asks a FunDo watch for today's steps so far (answered with KEY_SYNC_CURRENT_STEPS_RSP), then
     * (the history sync of command 0x0A) for its health history, one type after
     * the other: steps, and those its adaption info names (body temperature with command 0x12);
     * then for its sport records. The sync status counts the types done.
     */
    private boolean startHistorySync() {
        // The current steps request is sent first and is not counted in the progress; its answer
        // goes to onCurrentSteps.
        KCTBluetoothManager.getInstance().sendCommand_a2d(SyncPkt.newBuilder().setKey(SyncPkt.KEY_SYNC_CURRENT_REQ).getBytes());
        mHistoryIds.clear();
        mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_PEDOMETER);
        if (SLEEP) mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_SLEEP);
        if (AUTO_HEART) mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_HEART_RATE);
        if (BLOOD_PRESSURE) mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_BLOOD_PRESSURE);
        if (BLOOD_OXYGEN) mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_BLOOD_OXYGEN);
        if (STRESS) mHistoryIds.add(SyncPkt.SYNC_HISTORY_ID_STRESS);
        if (ECG) mHistoryIds.add(SyncPkt.SYNC_ID_ECG);
        if (BODYTEMPERATURE) mHistoryIds.add(DataSyncStatus.DATE_CATEGORY_bodyTemperature);
        // One more than the history types, for the sport records: with SLEEP and AUTO_HEART on,
        // the list is steps, sleep and heart rate, so the maximum is 4.
        postSyncStatus(mHistoryIds.size() + 1, 0);
        return nextHistorySync();
    }

    /**
     * Asks for the next history type, after the time its last sync was asked (DataSyncStatus,
     * whose categories are the sync ids); after the last type, for the sport records. The code
     * gives no layout for the temperature request: the plainest, that time (or none), as the value.
     */
    private boolean nextHistorySync() {
        String mac = SharedPreUtil.getDeviceAddress(this);
        while (!mHistoryIds.isEmpty()) {
            // The type is taken off the list before sending, so a failed send skips it for this
            // sync without counting it in the progress.
            int id = mHistoryIds.remove(0);
            DataSyncStatus status = getDataSyncStatus(mac, id);
            byte[] time = null;
            // A type never synced has no status and is asked for with no time, which means all its
            // history.
            if (status != null) {
                Calendar since = Calendar.getInstance();
                since.setTime(status.getLastSyncedTime());
                time = since2000(since);
            }
            FunDoPkt.Builder request;
            // Temperature has its own command; with no time it sends an empty value.
            if (id == DataSyncStatus.DATE_CATEGORY_bodyTemperature) {
                request = TemperaturePkt.newBuilder().setKey(TemperaturePkt.KEY_GET_TEMPERATURE_REQ).setValue(time);
            } else {
                // The value is the type id, then the 6 time bytes when known: 7 bytes, or 1 byte
                // for a first sync.
                byte[] value = new byte[time != null ? 7 : 1];
                value[0] = (byte) id;
                if (time != null) {
                    System.arraycopy(time, 0, value, 1, 6);
                }
                request = SyncPkt.newBuilder().setKey(SyncPkt.KEY_SYNC_HISTORY_REQ).setValue(value);
            }
            // Taken before the send, so records made while the answer arrives are asked for again
            // next time.
            Date requested = new Date();
            if (KCTBluetoothManager.getInstance().sendCommand_a2d(request.getBytes())) {
                mHistoryId = id;
                mHistoryRequested = requested;
                // The timeout is queued only after a successful send; each packet of the answer
                // restarts it.
                mHandler.postDelayed(mHistorySyncTimeout, SYNC_TIMEOUT_MILLIS);
                return true;
            }
        }
        // Runs when no history type remains, or when every remaining send failed; the sport
        // records are asked for from the newest stored sport's start.
        return syncSports0A(getNewestSportStart(mac));
    }

    /**
     * Keeps the watch's totals of today where the home screen's step card reads them. The code
     * gives no layout for this reply; the plainest that fits the steps history (HistoryDataParser):
     * the date (3 bytes since 2000), then big-endian uint32 steps, calories (kcal) and distance (m).
     */
    private void onCurrentSteps(byte[] payload) {
        // 15 bytes: 3 for the date plus three 4-byte values; a shorter reply is ignored.
        if (payload.length < 15) {
            return;
        }
        Date date = com.obvelio.fundo.Utils.makeCalendarBySince2000(payload, 0, 3).getTime();
        long steps = Endian.Big.toUint32(payload, 3);
        long calories = Endian.Big.toUint32(payload, 7);
        // Metres become thousands: 2500 becomes 2.5.
        double distance = Endian.Big.toUint32(payload, 11) / 1000d;
        SharedPreUtil.setParam(this, "BLEWATCHDATA", "RUN", String.valueOf(steps));
        SharedPreUtil.setParam(this, "BLEWATCHDATA", "CALORIE", String.valueOf(calories));
        SharedPreUtil.setParam(this, "BLEWATCHDATA", "DISTANCE", String.valueOf(distance));
        SharedPreUtil.setParam(this, "BLEWATCHDATA", "WATCHTIME", sDayFormat.format(date));
        // Values are stored as text in BLEWATCHDATA; for the event the steps are cast to int and
        // the distance to float.
        EventBus.getDefault().post(new MessageEvent.PedometerData((int) steps, calories, (float) distance, date));
    }

    /**
     * One row per watch and category; limit(1) makes unique() return that row or null.
     */
    private DataSyncStatus getDataSyncStatus(String mac, int category) {
        return DBHelper.getInstance(getApplicationContext()).getDaoSession().getDataSyncStatusDao().queryBuilder()
                .where(DataSyncStatusDao.Properties.Mac.eq(mac), DataSyncStatusDao.Properties.DataCategory.eq(category))
                .limit(1).unique();
    }

    private void onHistoryPkt(FunDoPkt pkt) {
        if (pkt.getCmd() == TemperaturePkt.CMD) {
            onTemperatureMeasured(BodyTemperatureParser.parse(pkt), true);
        } else {
            HistoryData history = HistoryDataParser.parse(pkt);
            // A packet that does not parse and is not a history reply is ignored and leaves the
            // timeout running; a history reply that does not parse still counts toward the end of
            // the answer.
            if (history == null && pkt.getKey() != SyncPkt.KEY_SYNC_HISTORY_RSP) {
                return; // not an answer to the history request
            }
            if (history != null) {
                saveHistory(history);
            }
        }
        // The last packet completes the type; any other packet restarts the timeout.
        mHandler.removeCallbacks(mHistorySyncTimeout);
        if (pkt.hasNextPkt()) {
            mHandler.postDelayed(mHistorySyncTimeout, SYNC_TIMEOUT_MILLIS);
        } else {
            finishHistoryType(true);
        }
    }

    /**
     * Ends the history type asked now (answered: the next sync asks from the time this one was
     * asked) and goes on with the next.
     */
    private void finishHistoryType(boolean answered) {
        mHandler.removeCallbacks(mHistorySyncTimeout);
        if (mHistoryId == null) {
            return;
        }
        String mac = SharedPreUtil.getDeviceAddress(this);
        if (answered) {
            // Answered types record the request time as their new starting point; a timeout leaves
            // the old time, so the next sync asks again from there.
            DataSyncStatus status = getDataSyncStatus(mac, mHistoryId);
            if (status == null) {
                status = new DataSyncStatus(null, mac, mHistoryId, mHistoryRequested);
            } else {
                status.setLastSyncedTime(mHistoryRequested);
            }
            DBHelper.getInstance(getApplicationContext()).getDaoSession().getDataSyncStatusDao().insertOrReplace(status);
        }
        // Cleared before the next request, so SyncPkt packets after this point are no longer taken
        // as history.
        mHistoryId = null;
        // Counts this type as done whether it was answered or timed out.
        postSyncStatus(mSyncStatus.progressMax, mSyncStatus.progress + 1);
        // When nothing more can be started, the progress is set to its maximum to end the sync.
        if (!nextHistorySync()) {
            postSyncStatus(mSyncStatus.progressMax, mSyncStatus.progressMax);
        }
    }

    /**
     * Shared formatters with fixed patterns; the minute pattern sDateFormat, declared lower down,
     * gives the key of the step rows.
     */
    private static final SimpleDateFormat sDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat sHourFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Stores a history the watch handed over as the health screens read it: steps per hour (the
     * hour's row replaced, as it grows until the hour ends), sleep segments, automatic heart rate
     * measurements (mode 0), blood pressure and oxygen readings, a day of stress (replaced).
     */
    private void saveHistory(HistoryData history) {
        DBHelper db = DBHelper.getInstance(getApplicationContext());
        String mac = SharedPreUtil.getDeviceAddress(this);
        String mid = SharedPreUtil.getParam(this, "USER", "MID", "");
        if (history instanceof StepHistory) {
            for (StepHistory.Item item : ((StepHistory) history).items) {
                // With minute precision, items in the same minute share a key; the delete and
                // insert keep only the last item of that minute.
                String binTime = sDateFormat.format(item.time);
                // executeDeleteWithoutDetachingEntities deletes in SQL only; cached entities of
                // those rows are not detached.
                db.getRunDao().queryBuilder().where(RunDataDao.Properties.Mac.eq(mac), RunDataDao.Properties.BinTime.eq(binTime))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                db.getRunDao().insert(new RunData(null, mac, mid, "0", "0", binTime, sDayFormat.format(item.time), sHourFormat.format(item.time),
                        String.valueOf(item.walkStep), "0", item.calories != null ? String.valueOf(item.calories) : "",
                        item.distance != null ? String.valueOf(item.distance) : "", "0", "0", ""));
            }
            // today's total as synced, for the home screen's step card (the history has no calories or distance)
            String today = sDayFormat.format(new Date());
            // The total is summed from every row of today for this watch, including rows stored by
            // earlier syncs.
            long total = 0;
            for (RunData run : db.getRunDao().queryBuilder().where(RunDataDao.Properties.Mac.eq(mac), RunDataDao.Properties.Date.eq(today)).list()) {
                total += Long.parseLong(run.getStep());
            }
            SharedPreUtil.setParam(this, "BLEWATCHDATA", "SYNRUN", String.valueOf(total));
            SharedPreUtil.setParam(this, "BLEWATCHDATA", "WATCHSYNCTIME", today);
            EventBus.getDefault().post(new MessageEvent.TodayStepHistorySynced());
        } else if (history instanceof SleepHistory) {
            for (SleepHistory.Item item : ((SleepHistory) history).items) {
                // Example: a segment from 23:00 to 01:30 the next day gives 9000000 ms, dated on
                // its begin day; a zero or negative length is not stored.
                long millis = item.endTime.getTime() - item.beginTime.getTime();
                if (millis > 0) {
                    db.getSleepDao().insert(new SleepData(null, mac, mid, sTimeFormat.format(item.beginTime), sTimeFormat.format(item.endTime),
                            String.valueOf(millis), sDayFormat.format(item.beginTime), "", "", "", String.valueOf(item.mode)));
                }
            }
        } else if (history instanceof HeartRateHistory) {
            for (HeartRateHistory.Item item : ((HeartRateHistory) history).items) {
                // Heart readings are inserted without any check for an existing row.
                db.getHearDao().insert(new HearData(null, mac, mid, sDayFormat.format(item.time), item.time, item.time, 0, item.heartRate));
            }
        } else if (history instanceof BloodPressureHistory) {
            for (BloodPressureHistory.Item item : ((BloodPressureHistory) history).items) {
                db.getBloodpressureDao().insert(new Bloodpressure(null, String.valueOf(item.systolic), String.valueOf(item.diastolic),
                        sHourFormat.format(item.time), sDayFormat.format(item.time), mac, "1"));
            }
            EventBus.getDefault().post(new MessageEvent.OnBloodPressureDataUpdate(true));
        } else if (history instanceof BloodOxygenHistory) {
            for (BloodOxygenHistory.Item item : ((BloodOxygenHistory) history).items) {
                String oxygen = String.valueOf(item.oxygen);
                // The single oxygen value is written to all three value columns.
                db.getOxygenDao().insert(new Oxygen(null, mac, sDayFormat.format(item.time), sHourFormat.format(item.time), oxygen, oxygen, oxygen));
            }
            EventBus.getDefault().post(new MessageEvent.OnBloodOxygenDataUpdate(true));
        } else if (history instanceof StressHistory && ((StressHistory) history).values != null) {
            StressHistory stress = (StressHistory) history;
            Calendar day = Calendar.getInstance();
            day.setTime(stress.time);
            String date = sDayFormat.format(stress.time);
            // The day's old row is deleted first, so the table keeps one row per watch and day.
            db.getStressDao().queryBuilder().where(StressDao.Properties.Mac.eq(mac), StressDao.Properties.StressDate.eq(date))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            // Calendar months count from 0, so 1 is added to give 1 to 12.
            Stress entity = new Stress(null, mac, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
                    stress.time, stress.values, "", date);
            db.getStressDao().insert(entity);
            EventBus.getDefault().post(new MessageEvent.Stress(entity));
        }
    }

    /**
     * The start of this watch's newest stored sport, or null when it has none, which makes the
     * request ask for every record.
     */
    private Calendar getNewestSportStart(String mac) {
        List<GpsPointDetailData> list = DBHelper.getInstance(getApplicationContext()).getGpsPointDetailDao().queryBuilder()
                .where(com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao.Properties.Mac.eq(mac))
                .orderDesc(com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao.Properties.StartTime)
                .limit(1)
                .list();
        if (list.isEmpty()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(list.get(0).getStartTime());
        return calendar;
    }

    /**
     * The time as the watch writes it: year since 2000, month, day, hour, minute, second.
     */
    private static byte[] since2000(Calendar calendar) {
        // Each field is cast to one byte: the year minus 2000, and Calendar month 0 written as 1;
        // hours use the 24-hour clock.
        return new byte[]{
                (byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND)};
    }

    /**
     * Asks an Android watch (command 7) for its sport records after the given start time (all of
     * them when null).
     */
    public static boolean syncSports07(Calendar since) {
        // With no start time the value is null, which asks for all records.
        byte[] value = since != null ? since2000(since) : null;
        return startSportsSync(SportModePkt.newBuilder().setKey(SportModePkt.KEY_GET_SPORT_DATA_REQ).setValue(value).getBytes());
    }

    /**
     * Asks a FunDo watch (the history sync of command 0x0A) for its sport records after the given
     * start time (all of them when null).
     */
    public static boolean syncSports0A(Calendar since) {
        byte[] value;
        // Same layout as the history requests: the sports id, then the 6 time bytes when a start
        // is known.
        if (since != null) {
            byte[] time = since2000(since);
            value = new byte[1 + time.length];
            System.arraycopy(time, 0, value, 1, time.length);
        } else {
            value = new byte[1];
        }
        value[0] = SyncPkt.SYNC_HISTORY_ID_SPORTS;
        return startSportsSync(SyncPkt.newBuilder().setKey(SyncPkt.KEY_SYNC_HISTORY_REQ).setValue(value).getBytes());
    }

    /**
     * MTK watches hand over no sport records on this path: the sync ends at once.
     */
    public static void syncSportsMtk(Calendar since) {
        // The start time is not used; the sticky status says at once that no sport sync is
        // running.
        EventBus.getDefault().postSticky(new MessageEvent.SyncSportsStatus(false));
    }

    private static boolean startSportsSync(byte[] request) {
        MainService service = sInstance;
        // One sport sync at a time; nothing starts without the service.
        if (service == null || service.mSportsParser != null) {
            return false;
        }
        // The parser is set before sending so that a fast reply already reaches onSportsPkt; it is
        // reset if the send fails.
        service.mSportsParser = new SportsDataParser(0, new SportsHistory());
        if (!KCTBluetoothManager.getInstance().sendCommand_a2d(request)) {
            service.mSportsParser = null;
            return false;
        }
        // The timeout is queued after the running status is posted; each reply packet restarts it.
        EventBus.getDefault().postSticky(new MessageEvent.SyncSportsStatus(true));
        service.mHandler.postDelayed(service.mSportsSyncTimeout, SYNC_TIMEOUT_MILLIS);
        return true;
    }

    private void onSportsPkt(FunDoPkt pkt) {
        // The timeout is cancelled first and queued again only if more packets follow.
        mHandler.removeCallbacks(mSportsSyncTimeout);
        // The same parser takes every packet of the reply; records are stored as soon as it
        // returns any.
        List<SportsHistory.Item> items = mSportsParser.addPktParse(pkt);
        if (items != null && !items.isEmpty()) {
            String mac = SharedPreUtil.getDeviceAddress(this);
            List<GpsPointDetailData> list = new ArrayList<>();
            for (SportsHistory.Item item : items) {
                list.add(toGpsPointDetailData(mac, item));
            }
            saveSportData(list);
        }
        // The last packet, or the timeout, ends the sync.
        if (pkt.hasNextPkt()) {
            mHandler.postDelayed(mSportsSyncTimeout, SYNC_TIMEOUT_MILLIS);
        } else {
            finishSportsSync();
        }
    }

    private void finishSportsSync() {
        mHandler.removeCallbacks(mSportsSyncTimeout);
        // Cleared first, so sport packets arriving later are ignored.
        mSportsParser = null;
        EventBus.getDefault().postSticky(new MessageEvent.SyncSportsStatus(false));
        // The sport records are the last step of a sync, so the overall progress is set to its
        // maximum here.
        if (mSyncStatus != null && mSyncStatus.inSyncing()) {
            postSyncStatus(mSyncStatus.progressMax, mSyncStatus.progressMax);
        }
    }

    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    /**
     * A sport record of the watch as the sport screens read it: values as text, series joined by
     * "&", "0" where the watch gave none; device type "2" marks it as the watch's.
     */
    private static GpsPointDetailData toGpsPointDetailData(String mac, SportsHistory.Item item) {
        GpsPointDetailData data = new GpsPointDetailData();
        // Seconds: the watch's duration, else end minus start in whole seconds, else 0.
        long duration = item.duration != null ? item.duration
                : item.endTime != null ? (item.endTime.getTime() - item.startTime.getTime()) / 1000 : 0;
        data.setMac(mac);
        data.setMid(SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "MID", ""));
        // Every record stored here has device type "2"; a phone-recorded workout passed to
        // saveSportData keeps whatever type it already has.
        data.setDeviceType("2");
        data.setSportType(String.valueOf(item.type));
        data.setStartTime(item.startTime);
        data.setDate(sDateFormat.format(item.startTime));
        data.setDuration(String.valueOf(duration));
        // Example: 3725 s gives "01:02:05"; hours do not wrap, so 90000 s gives "25:00:00".
        data.setSportTime(String.format(Locale.ENGLISH, "%1$02d:%2$02d:%3$02d", duration / 3600, duration / 60 % 60, duration % 60));
        data.setDistance(item.distance != null ? item.distance : 0);
        data.setCalorie(String.valueOf(item.calories != null ? item.calories : 0));
        data.setStep(String.valueOf(item.steps != null ? item.steps : 0));
        data.setHeartRate(item.heartRateAvg != null ? String.valueOf(item.heartRateAvg) : "0");
        data.setMinHeart(item.heartRateMin != null ? String.valueOf(item.heartRateMin) : "");
        data.setAvgHeart(item.heartRateAvg != null ? String.valueOf(item.heartRateAvg) : "");
        data.setMaxHeart(item.heartRateMax != null ? String.valueOf(item.heartRateMax) : "");
        data.setMinCadence(item.cadenceMin != null ? item.cadenceMin : 0L);
        data.setAvgCadence(item.cadenceAvg != null ? item.cadenceAvg : 0L);
        data.setMaxCadence(item.cadenceMax != null ? item.cadenceMax : 0L);
        data.setPauseNumber(String.valueOf(item.pauseCount != null ? item.pauseCount : 0));
        data.setPauseTime(String.valueOf(item.pauseDuration != null ? item.pauseDuration : 0));
        data.setMin_step_width(String.valueOf(item.strideMin != null ? item.strideMin : 0));
        data.setMax_step_width(String.valueOf(item.strideMax != null ? item.strideMax : 0));
        data.setAve_step_width(String.valueOf(item.strideAvg != null ? item.strideAvg : 0));
        data.setSpeed("0");
        data.setCurrentSpeed("0");
        data.setArrspeed("0");
        data.setArrTotalSpeed("0");
        data.setArrcadence("0");

        StringBuilder lat = new StringBuilder();
        StringBuilder lng = new StringBuilder();
        StringBuilder alt = new StringBuilder();
        if (item.GPSList != null) {
            // The three lists are joined in the same point order, so entry i of latitude,
            // longitude and altitude belong to one point: two points give "lat1&lat2".
            for (Location location : item.GPSList) {
                join(lat, location.getLatitude());
                join(lng, location.getLongitude());
                join(alt, location.getAltitude());
            }
        }
        // An empty list is stored as "0", not as an empty text.
        data.setArrLat(lat.length() > 0 ? lat.toString() : "0");
        data.setArrLng(lng.length() > 0 ? lng.toString() : "0");
        data.setArraltitude(alt.length() > 0 ? alt.toString() : "0");
        data.setAltitude(item.altitudeAvg != null ? String.valueOf(item.altitudeAvg) : "0");

        StringBuilder hearts = new StringBuilder();
        if (item.heartRateDetailList != null) {
            for (SportsHistory.Item.HeartRateDetail detail : item.heartRateDetailList) {
                join(hearts, detail.heartRate);
            }
        }
        data.setArrheartRate(hearts.length() > 0 ? hearts.toString() : "0");
        return data;
    }

    private static void join(StringBuilder builder, Object value) {
        // '&' goes only between values, so one value gives no separator.
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(value);
    }

    /**
     * Stores sport records (the watch's, or a workout the phone recorded) and tells the screens.
     */
    public void saveSportData(List<GpsPointDetailData> list) {
        // All records are inserted in one transaction, so either all are stored or none; the
        // screens are told afterwards.
        DBHelper.getInstance(getApplicationContext()).getGpsPointDetailDao().insertInTx(list);
        EventBus.getDefault().post(new MessageEvent.SportsDataUpdated());
    }

    /**
     * Stores a finished ECG measurement of the bound watch.
     */
    public void saveEcgData(Ecg ecg) {
        // Records without an address get the bound watch's address.
        if (TextUtils.isEmpty(ecg.getMac())) {
            ecg.setMac(SharedPreUtil.getDeviceAddress(this));
        }
        // insertOrReplace overwrites the row with the record's id when it has one, otherwise
        // inserts a new row.
        BTNotificationApplication.getDaoSession(this).getEcgDao().insertOrReplace(ecg);
    }

    // ---- pushes ----

    /**
     * Pushes the weather WeatherManager has just queried and stored: each day's code, low and
     * high; the current temperature and the place where the watch takes them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeatherQueried(WeatherManager.Event.OnWeatherQueried event) {
        // Pushes nothing on a failed query, on unusable data, or while the watch is disconnected.
        if (!event.success || !event.hasValidData || !isDeviceConnected(this)) {
            return;
        }
        // The day count and every value are read as text from the "weather" preferences and parsed
        // as ints.
        int days = Integer.parseInt(UTIL.readPre(this, "weather", "dailycount"));
        int[] lowTemps = new int[days], highTemps = new int[days], weatherCodes = new int[days];
        for (int i = 0; i < days; i++) {
            lowTemps[i] = Integer.parseInt(UTIL.readPre(this, "weather", "temp_low_" + i));
            highTemps[i] = Integer.parseInt(UTIL.readPre(this, "weather", "temp_high_" + i));
            weatherCodes[i] = Integer.parseInt(UTIL.readPre(this, "weather", "code_" + i));
        }
        // The current temperature goes only to watches with weather protocol 2 or more, or
        // protocol version v1.1.60 or later: "v1.1.59" with protocol 1 gets null.
        Integer currTemp = mWeatherProto >= 2 || VersionUtils.versionCompare(SharedPreUtil.getParam(this, "FIRMEWAREINFO", "PROTOCOL_VERSION", ""), "v1.1.60") >= 0
                ? Integer.valueOf(UTIL.readPre(this, "weather", "temp")) : null;
        // The place is sent only with protocol 2 or more; enqueue sends without waiting for an
        // answer.
        FunDo.with(this).pushWeather(lowTemps, highTemps, weatherCodes, currTemp,
                mWeatherProto >= 2 ? UTIL.readPre(this, "weather", "city") : null).enqueue();
    }

    public static boolean isPushingFlashData() {
        MainService service = sInstance;
        // True from the start of a push until its callback reports the end.
        return service != null && service.mPushingFlashData != null;
    }

    public static PushFlashDataController pushFlashData(int dataType, int dataId, byte[] data, PushFlashDataCallback callback) throws Exception {
        MainService service = sInstance;
        if (service == null) {
            // Throws when the service is not running; the other overload reports the same case
            // through onException.
            throw new IllegalStateException("MainService not running");
        }
        return service.pushFlashDataInternal(dataType, dataId, data, callback);
    }

    /**
     * As above, but the controller goes to onCall and a failure to start to onException.
     */
    public static void pushFlashData(int dataType, int dataId, byte[] data, PushFlashDataCallback callback,
                                     Consumer<PushFlashDataController> onCall, Consumer<Throwable> onException) {
        MainService service = sInstance;
        if (service == null) {
            if (onException != null) {
                onException.accept(new IllegalStateException("MainService not running"));
            }
            return;
        }
        service.pushFlashDataInternal(dataType, dataId, data, callback, onCall, onException);
    }

    public void pushFlashDataInternal(int dataType, int dataId, byte[] data, PushFlashDataCallback callback,
                                      Consumer<PushFlashDataController> onCall, Consumer<Throwable> onException) {
        try {
            PushFlashDataController controller = pushFlashDataInternal(dataType, dataId, data, callback);
            if (onCall != null) {
                onCall.accept(controller);
            }
        } catch (Throwable e) {
            // Any Throwable from starting the push goes to onException, or is dropped when that is
            // null.
            if (onException != null) {
                onException.accept(e);
            }
        }
    }

    /**
     * One push at a time: the controller is kept until the push ends.
     */
    private PushFlashDataController pushFlashDataInternal(int dataType, int dataId, byte[] data, final PushFlashDataCallback callback) throws Exception {
        // The wrapper forwards every callback; on cancel, success and error it clears the stored
        // controller first, so isPushingFlashData is false by the time the caller hears the
        // result.
        PushFlashDataController controller = KCTBluetoothManager.getInstance().pushFlashData(dataType, dataId, data, new PushFlashDataCallback() {
            @Override
            public void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush) {
                callback.onPrePush(controller, sizeOrigin, sizePush);
            }

            @Override
            public void onProgress(PushFlashDataController controller, int packTotal, int packCurrent, long sizeTotal, long sizeSent) {
                callback.onProgress(controller, packTotal, packCurrent, sizeTotal, sizeSent);
            }

            @Override
            public void onCancelled(PushFlashDataController controller) {
                mPushingFlashData = null;
                callback.onCancelled(controller);
            }

            @Override
            public void onSuccess(PushFlashDataController controller) {
                mPushingFlashData = null;
                callback.onSuccess(controller);
            }

            @Override
            public void onError(PushFlashDataController controller, Throwable error) {
                mPushingFlashData = null;
                callback.onError(controller, error);
            }
        });
        // Stored after the SDK call returns; if that call throws, nothing is stored.
        mPushingFlashData = controller;
        return controller;
    }

    public static WatchFacePushController pushWatchFace(int faceId, InputStream face, boolean closeInputStream, Bitmap[] backgrounds,
                                                        Bitmap thumb, boolean setCurrent, boolean keepOld, WatchFacePushCallback callback) throws Exception {
        // The watch face, and each dial method below, go straight to the SDK and throw what it
        // throws.
        return KCTBluetoothManager.getInstance().watchFacePush(faceId, face, closeInputStream, backgrounds, thumb, setCurrent, keepOld, callback);
    }

    public static ClockDialPushController pushClockDialPush(File dialFile, Bitmap background, Bitmap thumb, ClockDialPushCallback callback) throws Exception {
        return KCTBluetoothManager.getInstance().customClockDialPush(dialFile, background, thumb, callback);
    }

    public static ClockDialPushController customClockDialPushDial(File dialFile, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        return KCTBluetoothManager.getInstance().customClockDialPushDial(dialFile, setCurrent, keepOld, callback);
    }

    public static ClockDialPushController customClockDialPushBackground(Bitmap background, ClockDialPushCallback callback) throws Exception {
        return KCTBluetoothManager.getInstance().customClockDialPushBackground(background, callback);
    }

    // ---- incoming calls ----

    /**
     * Tells the watch of each incoming call, with the caller's name when the phone book has it.
     */
    public static void startCallService() {
        MainService service = sInstance;
        // Does nothing without the service, and registers at most one listener.
        if (service == null || service.mCallListener != null) {
            return;
        }
        service.mCallListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Only a ringing call is sent, and only while the watch is connected.
                if (state != TelephonyManager.CALL_STATE_RINGING || !isDeviceConnected(service)) {
                    return;
                }
                // With no number there is no phone book lookup; when the lookup finds no name, the
                // number is shown instead.
                String name = TextUtils.isEmpty(phoneNumber) ? null : Utils.getContactNameFromPhoneBook(service, phoneNumber);
                KCTBluetoothManager.getInstance().sendNotification(NotificationUtils.TYPE_CALL, null,
                        TextUtils.isEmpty(name) ? phoneNumber : name, phoneNumber, null);
            }
        };
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers for call state changes only; stopCallService unregisters the same listener
        // object.
        telephonyManager.listen(service.mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static void stopCallService() {
        MainService service = sInstance;
        if (service == null || service.mCallListener == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the callbacks; the field is then cleared so startCallService can
        // register again.
        telephonyManager.listen(service.mCallListener, PhoneStateListener.LISTEN_NONE);
        service.mCallListener = null;
    }
}
