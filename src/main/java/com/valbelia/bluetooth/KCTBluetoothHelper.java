/*
 * Manages one watch connection at a time. connect() uses a BLE Conn for KCT LE devices and the
 * shared WearableManager for MTK-category devices. Both paths drive one integer state, which is
 * pushed to registered IConnectListener objects on the main or the other handler. A BLE link is
 * authenticated and asked for compatibility bytes before it is marked connected; device packets
 * then arrive through mConnCallback and are forwarded as raw bytes. Commands go out through a2d
 * and exec; flash pushes, watch faces, notifications, scanning, HTTP lookups, DFU and block
 * compression build on that. Connection fields are guarded by the instance monitor, scanning by
 * mScanCallback, listeners by their list.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.os.OperationCanceledException;
import androidx.core.util.Consumer;

import com.obvelio.fundo.ApiUrl;
import com.obvelio.fundo.BluetoothLeDeviceUtils;
import com.obvelio.fundo.Callback;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.NotificationUtils;
import com.obvelio.fundo.WatchFace.WatchFaceCompatInfo;
import com.obvelio.fundo.WatchFace.WatchFaceItem;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.obvelio.fundo.WatchFace.WatchFaceStatus;
import com.obvelio.fundo.bean.CustomClockDial;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.obvelio.fundo.dfu.DfuServiceInitiator;
import com.obvelio.fundo.dfu.DfuServiceListenerHelper;
import com.obvelio.utils.ExecutorService;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;
import com.valbelia.bluetooth.bean.CustomClockDialItem;
import com.valbelia.bluetooth.bean.CustomClockDialStatus;
import com.valbelia.bluetooth.bean.FavoriteContact;
import com.valbelia.bluetooth.bean.FirmwareVersion;
import com.valbelia.bluetooth.bean.MedicineRemindItem;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.bluetooth.callback.IDialogCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.ClockDialPushController;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.bluetooth.kctmanager.DFUProgressListener;
import com.valbelia.bluetooth.le.scanner.BluetoothLeScannerCompat;
import com.valbelia.bluetooth.le.scanner.ScanCallback;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.valbelia.bluetooth.le.scanner.ScanSettings;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.RemindPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.HTTPUtil;
import com.valbelia.bluetooth.utils.HidConncetUtil;
import com.valbelia.bluetooth.utils.JsonUtils;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.PairUtil;
import com.valbelia.bluetooth.utils.SharedPreferencesUtils;
import com.valbelia.bluetooth.utils.Utils;
import com.mediatek.ctrl.map.MapController;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;
import com.mediatek.ctrl.sync.DataSyncController;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three separate monitors are used: the instance lock for connection fields (mBleConn, mLeDevice,
 * mWorkingLeDevice, state), mScanCallback for the internal scanner, and mIConnectListenerList for
 * listener registration. Listener calls are always posted to a handler rather than made while one
 * of these locks is held.
 */
public class KCTBluetoothHelper {
    private static final String APPKEY_LEGACY = "YOUR_APP_KEY";
    private static final String APPSECRET_LEGACY = "YOUR_APP_SECRET";
    private static final String TAG = "BtHelper";
    /**
     * Settings for the internal scan started by scanDevice; scan mode 2 is the value scanMode2Str
     * names SCAN_MODE_LOW_LATENCY, and setLegacy(false) allows extended advertising reports.
     */
    private static final ScanSettings SCAN_SETTINGS = new ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(2) // low latency
            .build();
    /**
     * Filled from byte 9 of the compatibility reply in onAuthenticated and reset to null on each
     * new connection; getAlarmClockVersion reads null as 0, which decides the alarm layout
     * conversion in cmdPktCompatConv.
     */
    private Integer alarmClockVersion;
    @Deprecated
    private HidConncetUtil hidConncetUtil;
    /**
     * Tri-state flag: null means the app-key check has not finished, true makes a2d refuse to
     * send, false lets it send. Only the other handler writes it, after the HTTP check in
     * onSeriesNumberGot.
     */
    private Boolean isAppKeyRestricted;
    private boolean isWearableManagerInit;
    /**
     * The scan state the caller last asked for. startScanTask and stopScanTask re-read it under
     * the mScanCallback lock, so a toggle made during their 250 ms delay wins.
     */
    private boolean leScanStarted;
    /**
     * The current BLE link. Every Conn callback first compares its connection with this field, and
     * callbacks from any other Conn are treated as stale and ignored or disconnected.
     */
    private Conn mBleConn;
    private BluetoothLeScannerCompat mBluetoothLeScannerCompat;
    /**
     * Shared state of the deprecated compat-info query: null means no query and no result, a
     * one-element array with a null slot means a query is running, a filled slot holds a finished
     * result that is waiting to be delivered.
     */
    private CustomClockDialCompatInfo[] mCustomClockDialCompatInfoWrap;
    private DFUProgressListener mDFUProgressListener;
    private int mGPSChipType;
    private KCTBroadcastReceive mKCTBroadcastReceive;
    /**
     * Device chosen by connect; it stays set through link drops and is cleared only by
     * disconnect(…, true). The first branch of connect compares it to decide whether the target
     * changed.
     */
    private BluetoothLeDevice mLeDevice;
    /**
     * Last device given to connect; it is never cleared in this class. getConnectLeDevice,
     * getDeviceType, isDfuMode and exec(lastLeDevice, cmd) read it.
     */
    private BluetoothLeDevice mSavedLeDevice;
    /**
     * SystemClock.elapsedRealtime() taken when a running internal scan is switched off; connectLe
     * waits until 300 ms after it before connecting.
     */
    private long mStopScanTimeMillis;
    private WatchFaceCompatInfo mWatchFaceCompatInfo;
    /**
     * The device actively being linked. It is null whenever no link is wanted or the link dropped,
     * and a2d, exec and the MTK runnables all refuse to work while it is null.
     */
    private BluetoothLeDevice mWorkingLeDevice;
    /**
     * Connection state pushed to listeners. connect treats 2 as connecting and 3 as connected;
     * disconnects and drops write 4; 5 is set once the auth request is sent, 6 on auth rejection
     * and 7 to 10 on pairing results.
     */
    private int state;
    /**
     * Null until the compatibility reply carries at least 7 bytes; supportLongMessagePush() reads
     * null as false, so notifications use the short format until byte 6 equals 1.
     */
    private Boolean supportLongMessagePush;
    private final List<IConnectListener> mIConnectListenerList = new ArrayList<>();
    /**
     * Starts at -1 so the first number reported after start-up always counts as a change in
     * onSeriesNumberGot.
     */
    private int seriesNumber = -1;

    /**
     * Routes every Conn event into the helper's own synchronized methods; onSeriesNumberGot drops
     * the connection argument, so series numbers from any Conn are accepted.
     */
    private final Conn.Callback mConnCallback = new Conn.Callback() {
        @Override
        public void onPairState(Conn connection, int bondReason) {
            KCTBluetoothHelper.this.onPairState(connection, bondReason);
        }

        @Override
        public void onConnecting(Conn connection, int gattStatus) {
            KCTBluetoothHelper.this.onConnecting(connection, gattStatus);
        }

        @Override
        public void onConnected(Conn connection, int gattStatus) {
            KCTBluetoothHelper.this.onConnected(connection, gattStatus);
        }

        @Override
        public void onDisconnecting(Conn connection, int disconnectReason) {
            KCTBluetoothHelper.this.onDisconnecting(connection, disconnectReason);
        }

        @Override
        public void onDisconnected(Conn connection, int disconnectReason, int gattStatus) {
            KCTBluetoothHelper.this.onDisconnected(connection, disconnectReason, gattStatus);
        }

        @Override
        public void onData(Conn connection, byte[] extra_cmd) {
            KCTBluetoothHelper.this.onData(connection, extra_cmd);
        }

        @Override
        public void onEvent(Conn connection, Pkt pkt) {
            KCTBluetoothHelper.this.onEvent(connection, pkt);
        }

        @Override
        public void onSeriesNumberGot(Conn connection, int seriesNumber) {
            KCTBluetoothHelper.this.onSeriesNumberGot(seriesNumber);
        }
    };

    /**
     * Default of 1 is restored by cleanDeviceAssociatedInfo and onConnected, and replaced by byte
     * 4 of the compatibility reply.
     */
    private int weatherSupportType = 1;
    /**
     * Callers waiting on the deprecated compat-info query; they are drained together once a result
     * is ready, so concurrent callers share one device round trip.
     */
    private final List<Consumer<CustomClockDialCompatInfo>> mCustomClockDialCompatInfoConsumers = new ArrayList<>();
    /**
     * Runs listener callbacks by default and the watch face callbacks; also lends its Looper to
     * EXCDController as the main looper.
     */
    private final HandlerMain<KCTBluetoothHelper> mMainHandler = new HandlerMain<>(this);
    /**
     * Runs connection work: delayed BLE connects, the MTK switch/set/connect runnables, delayed
     * WearableManager teardown and Conn callbacks (it is passed to each Conn).
     */
    private final HandlerOther<KCTBluetoothHelper> mOtherHandler = new HandlerOther<>(this);

    /**
     * Posted by destroyWearableManagerDelay. It does nothing when initMode has bit 0x40000000000L,
     * the same bit that makes the constructor initialise the manager eagerly, so an eager manager
     * is never torn down this way.
     */
    private final Runnable mtkDoDestroyWearableManagerRunnable = new Runnable() {
        @Override
        public void run() {
            if ((KCTBluetoothHelper.this.initMode & 0x40000000000L) != 0) return;

            synchronized (KCTBluetoothHelper.this) {
                // If connect picked a category-2 device during the delay, the manager is kept
                // alive for it.
                if (mLeDevice != null && mLeDevice.getDeviceCategory() == 2) {
                    return;
                }
                destroyWearableManager();
            }
        }
    };

    /**
     * Installed by exec(Conn, Cmd) on commands that have no callback of their own; FunDoPkt
     * replies to such commands reach listeners as device-to-app events, just like packets the
     * device sends unasked.
     */
    private final Cmd.Callback mDefaultCmdCallback = new Cmd.Callback() {
        @Override
        public void onDone(Conn conn, Cmd cmd, List<Pkt> responsePktList) {
            List<FunDoPkt> funDoPktList = new ArrayList<>();
            for (Pkt responsePkt : responsePktList) {
                if (responsePkt instanceof FunDoPkt) {
                    funDoPktList.add((FunDoPkt) responsePkt);
                }
            }
            // Responses that hold no FunDoPkt are dropped silently.
            if (!funDoPktList.isEmpty()) {
                KCTBluetoothHelper.this.onEvent(conn, funDoPktList);
            }
        }

        @Override
        public void onFailure(Conn conn, Cmd cmd, Throwable throwable) {
            // A timed-out FunDoPkt request may still have collected some replies; they are
            // salvaged only when initMode has bit 0x100000000L, and every other failure is
            // ignored.
            if (conn == null || !(cmd.getRequestPkt() instanceof FunDoPkt)) {
                return;
            }
            if (!(throwable instanceof TimeoutException)) {
                return;
            }
            if ((KCTBluetoothHelper.this.initMode & 0x100000000L) == 0) {
                return;
            }
            List<Pkt> pkts = cmd.getResponse();
            List<FunDoPkt> funDoPktList = new ArrayList<>();
            FunDoPkt lastFunDoPkt = null;
            // Holds each packet back by one step so the last one can be rewritten. Example:
            // replies A, B, C add A and B unchanged, then C is rebuilt with the 0x40 bit of byte 1
            // cleared.
            for (Pkt pkt : pkts) {
                if (pkt instanceof FunDoPkt) {
                    FunDoPkt funDoPkt = (FunDoPkt) pkt;
                    if (lastFunDoPkt != null) {
                        funDoPktList.add(lastFunDoPkt);
                    }
                    lastFunDoPkt = funDoPkt;
                }
            }
            if (null != lastFunDoPkt) {
                byte[] data = lastFunDoPkt.getBytes();
                // clear the response flag so the last packet is dispatched as an event
                data[1] &= ~0x40;
                // The copy is passed back through FunDoPkt.Factory.valueOf so the rebuilt packet
                // is parsed like any received one.
                funDoPktList.add(FunDoPkt.Factory.valueOf(data));
            }
            if (!funDoPktList.isEmpty()) {
                KCTBluetoothHelper.this.onEvent(conn, funDoPktList);
            }
        }

        @Override
        public void onSent(Conn conn, Cmd cmd, boolean running) {
        }
    };

    /**
     * Runs 250 ms after scanDevice(true). One BluetoothLeScannerCompat is kept in
     * mBluetoothLeScannerCompat, so repeated enables never start a second scan.
     */
    private final Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            synchronized (KCTBluetoothHelper.this.mScanCallback) {
                // scanDevice(false) may have come in during the delay; in that case this task must
                // not start anything.
                if (!leScanStarted) return;
                if (mBluetoothLeScannerCompat == null) {
                    mBluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner();
                    Log.d(TAG, "startScan");
                    try {
                        // The filters come from initMode, so only device kinds this helper was set
                        // up for are reported. A failed start is only logged and the scanner field
                        // stays set.
                        mBluetoothLeScannerCompat.startScan(BluetoothLeDeviceUtils.getScanFilterList(KCTBluetoothHelper.this.initMode), SCAN_SETTINGS, KCTBluetoothHelper.this.mScanCallback);
                    } catch (Throwable e) {
                        Log.w(TAG, "BluetoothLeScannerCompat.startScan error: " + e.getMessage(), e);
                    }
                }
            }
        }
    };

    /**
     * Runs 250 ms after scanDevice(false) and stops only the scanner this helper started; other
     * scans started through startScan are left running.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            synchronized (KCTBluetoothHelper.this.mScanCallback) {
                // A re-enable during the delay keeps the scan running.
                if (leScanStarted) return;
                if (mBluetoothLeScannerCompat != null) {
                    Log.d(TAG, "stopScan");
                    try {
                        mBluetoothLeScannerCompat.stopScan(KCTBluetoothHelper.this.mScanCallback);
                    } catch (Throwable e) {
                        Log.w(TAG, "BluetoothLeScannerCompat.startScan error: " + e.getMessage(), e);
                    }
                    // Clearing the field lets the next startScanTask make a new scanner even if
                    // stopScan threw.
                    mBluetoothLeScannerCompat = null;
                }
            }
        }
    };

    /**
     * Receives the internal scan's results and is also the lock object for leScanStarted and
     * mBluetoothLeScannerCompat.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results still queued after scanDevice(false) are dropped.
            if (!leScanStarted) return;
            // Returns null for results that are not a supported device, and those are skipped.
            BluetoothLeDevice leDevice = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, KCTBluetoothHelper.this.initMode);
            if (leDevice != null) {
                onScanDevice(leDevice);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result goes through the single-result path with callbackType 0, so
                // the same filtering applies.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "ScanCallback.onScanFailed(errorCode=" + errorCode + ")");
        }
    };

    /**
     * Maps each caller ScanCallback to the delegate given to the scanner, so stopScan can hand the
     * scanner the same delegate object. Guarded by its own monitor.
     */
    private final Map<com.valbelia.bluetooth.callback.ScanCallback, ScanCallbackDelegate> mScanCallbackDelegateMap = new HashMap<>();

    /**
     * The bridge EXCDController uses to reach this helper's context, loopers and listeners.
     */
    private final EXCDController.EXCDInterface mtkExcdInterface = new EXCDController.EXCDInterface() {
        @Override
        public Context getContext() {
            return KCTBluetoothHelper.this.context;
        }

        @Override
        public Looper getMainLooper() {
            return KCTBluetoothHelper.this.mMainHandler.getLooper();
        }

        @Override
        public Looper getOtherLooper() {
            return KCTBluetoothHelper.this.mOtherHandler.getLooper();
        }

        @Override
        public boolean shouldGet0AfterConnect() {
            // EXCDController is told to do its after-connect step unless initMode has bit
            // 0x10000000000L.
            return (KCTBluetoothHelper.this.initMode & 0x10000000000L) == 0L;
        }

        @Override
        public void onReceive(byte[] data, byte[] rawData, String info) {
            // Data from an MTK device goes to listeners through the same onCommand_d2a path BLE
            // packets use; rawData and info are not used.
            KCTBluetoothHelper.this.callIConnectListenerOnCommand_d2a(data);
        }

        @Override
        public void onSeriesNumberGot(int seriesNumber) {
            KCTBluetoothHelper.this.onSeriesNumberGot(seriesNumber);
        }
    };

    /**
     * First of three MTK steps that run on the other handler in order: switch mode, set remote
     * device, connect. It only acts while the manager is initialised and a working device is set.
     */
    private final Runnable mtkSwitchModeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (KCTBluetoothHelper.this) {
                if (!isWearableManagerInit || mWorkingLeDevice == null) return;

                // 0: SPP mode, 1: DOGP mode
                if (mWorkingLeDevice.isClassicMode() && WearableManager.getInstance().getWorkingMode() != 0
                        || !mWorkingLeDevice.isClassicMode() && WearableManager.getInstance().getWorkingMode() != 1) {
                    // Switches only when the device's classic flag and the manager's working mode
                    // disagree; switchMode flips the mode, so calling it when they already match
                    // would break the link.
                    Log.i(TAG, "WearableManager.getInstance().switchMode()");
                    WearableManager.getInstance().switchMode();
                }
            }
        }
    };

    /**
     * Second MTK step; it points the manager at the working device's BluetoothDevice.
     */
    private final Runnable mtkSetRemoteDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (KCTBluetoothHelper.this) {
                if (!isWearableManagerInit || mWorkingLeDevice == null) return;

                WearableManager wearableManager = WearableManager.getInstance();
                BluetoothDevice remoteDevice = wearableManager.getRemoteDevice();
                // The device is set again only when it differs from the manager's current one, so
                // a repeat connect to the same device does not reset it.
                if (!mWorkingLeDevice.getDevice().equals(remoteDevice)) {
                    Log.i(TAG, "WearableManager.getInstance().setRemoteDevice(" + mWorkingLeDevice.getDevice() + ")");
                    WearableManager.getInstance().setRemoteDevice(mWorkingLeDevice.getDevice());
                }
            }
        }
    };

    /**
     * Last MTK step; by the time it runs (300 ms after scheduling) the mode switch (200 ms) and
     * remote device (250 ms) have already run.
     */
    private final Runnable mtkDoConnectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (KCTBluetoothHelper.this) {
                if (!isWearableManagerInit || mWorkingLeDevice == null) return;

                Log.i(TAG, "WearableManager.getInstance().connect()");
                WearableManager.getInstance().connect();
            }
        }
    };

    /**
     * Translates WearableManager state changes into this helper's state and guards against the
     * manager holding a link nobody asked for.
     */
    private final WearableListener wearableListener = new WearableListener() {
        @Override
        public void onConnectChange(final int oldState, final int newState) {
            synchronized (KCTBluetoothHelper.this) {
                // Events that arrive after destroyWearableManager are ignored.
                if (!isWearableManagerInit) return;

                // The remote device is read now, under the lock, so the posted work judges the
                // device the event was about and not a later one.
                final BluetoothDevice device = WearableManager.getInstance().getRemoteDevice();
                Log.i(TAG, "WearableListener: onConnectChange: device: " + device + " oldState: " + stateString(oldState) + "(" + oldState + "), newState: " + stateString(newState) + "(" + newState + ")");
                // The state machine runs on the other handler, the same thread as the connect
                // steps, so it sees their effects in order.
                mOtherHandler.execute(new Runnable() {
                    @Override
                    public void run() {
                        onConnectChange(device, oldState, newState);
                    }
                });
            }
        }

        // Compares the manager's state with what the helper wants. Stray links are torn down, a
        // wrong device is retried with the right one, and the rest is mapped onto the helper's
        // state codes.
        private void onConnectChange(BluetoothDevice device, int oldState, int newState) {
            synchronized (KCTBluetoothHelper.this) {
                // No device is wanted (disconnect was called), so a listening, connecting or
                // connected manager (states 1 to 3) is told to disconnect.
                if (mWorkingLeDevice == null) {
                    if (newState == 1 || newState == 2 || newState == 3) {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": disconnected! WearableManager.getInstance().disconnect()");
                        mtkDoDisconnect();
                    } else {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": disconnected!");
                    }
                    return;
                }
                // The working device is now a BLE device, so any manager link is unwanted.
                if (!mWorkingLeDevice.isMtkCategory()) {
                    if (newState == 1 || newState == 2 || newState == 3) {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": device type changed! WearableManager.getInstance().disconnect()");
                        mtkDoDisconnect();
                    } else {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": device type changed!");
                    }
                    return;
                }
                // The manager is on another device: a connecting or connected link (2, 3) is
                // dropped first. Other states except 6 (disconnecting) start the three-step
                // sequence for the right device; the next state change then repeats this check.
                if (!mWorkingLeDevice.getDevice().equals(device)) {
                    if (newState == 2 || newState == 3) {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": device changed! WearableManager.getInstance().disconnect()");
                        mtkDoDisconnect();
                    } else if (newState != 6) {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": device changed! try connect correct device");
                        mtkSwitchMode();
                        mtkSetRemoteDevice();
                        mtkDoConnect();
                    } else {
                        Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": device changed!");
                    }
                    return;
                }
                // Assume the event changes state; the branches below clear this when state already
                // holds the mapped value, so listeners hear each state once.
                boolean changed = true;
                switch (newState) {
                case 0:
                    if (KCTBluetoothHelper.this.state != 0) {
                        KCTBluetoothHelper.this.state = 0;
                    } else {
                        changed = false;
                    }
                    break;
                case 1:
                    // A drop to LISTEN counts as a failure only when it comes from connecting,
                    // connected or disconnecting; LISTEN right after NONE is startup and is not
                    // reported.
                    if (oldState != 2 && oldState != 3 && oldState != 6) {
                        changed = false;
                        break;
                    }
                    if (KCTBluetoothHelper.this.state != 4) {
                        KCTBluetoothHelper.this.state = 4;
                    } else {
                        changed = false;
                    }
                    // EXCDController is told about the drop even if the state was already 4, so
                    // its own state is reset every time.
                    EXCDController.getInstance(mtkExcdInterface).onDisconnected();
                    break;
                case 2:
                    if (KCTBluetoothHelper.this.state != 2) {
                        KCTBluetoothHelper.this.state = 2;
                    } else {
                        changed = false;
                    }
                    break;
                case 3:
                    if (KCTBluetoothHelper.this.state != 3) {
                        KCTBluetoothHelper.this.state = 3;
                        // Remembering the address matches what onAuthenticated does for BLE
                        // devices, so both kinds share the stored authenticated-device value.
                        SharedPreferencesUtils.setAuthedDeviceAddress(KCTBluetoothHelper.this.context, mWorkingLeDevice.getDevice());
                    } else {
                        changed = false;
                    }
                    // EXCDController is told about the connection on every CONNECTED event, even a
                    // repeated one.
                    EXCDController.getInstance(mtkExcdInterface).onConnected();
                    break;
                // CONNECT_FAIL and CONNECT_LOST both map to state 4.
                case 4:
                case 5:
                    if (KCTBluetoothHelper.this.state != 4) {
                        KCTBluetoothHelper.this.state = 4;
                    } else {
                        changed = false;
                    }
                    EXCDController.getInstance(mtkExcdInterface).onDisconnected();
                    break;
                // DISCONNECTING is already reported as 4, but EXCDController is not told here; it
                // hears about it in the later LISTEN or lost event.
                case 6:
                    if (KCTBluetoothHelper.this.state != 4) {
                        KCTBluetoothHelper.this.state = 4;
                    } else {
                        changed = false;
                    }
                    break;
                default:
                    changed = false;
                    break;
                }
                Log.i(TAG, "WearableListener: onConnectChange: " + stateString(oldState) + " --> " + stateString(newState) + ": state: " + KCTBluetoothManager.stateString(KCTBluetoothHelper.this.state) + ", dispatch: " + changed);
                if (changed) {
                    int gattStatus = 0;
                    // A gattStatus of -100 tells listeners the drop came with the adapter switched
                    // off, separate from a normal loss (0).
                    if (KCTBluetoothHelper.this.state == 4 && !mBluetoothAdapter.isEnabled()) {
                        gattStatus = -100;
                    }
                    callIConnectListenerOnConnectState(gattStatus, KCTBluetoothHelper.this.state);
                }
            }
        }

        @Override
        public void onDeviceChange(BluetoothDevice device) {
            Log.i(TAG, "WearableListener: onDeviceChange: " + device);

            // Listeners get onConnectDevice only for non-null devices.
            if (device != null) {
                callIConnectListenerOnConnectDevice(device);
            }
        }

        @Override
        public void onModeSwitch(int mode) {
            Log.i(TAG, "WearableListener: onModeSwitch: " + modeString(mode) + "(" + mode + ")");
        }

        private String modeString(int mode) {
            switch (mode) {
            case 0:
                return "MODE_SPP";
            case 1:
                return "MODE_DOGP";
            default:
                return "MODE_unknown";
            }
        }

        private String stateString(int state) {
            switch (state) {
            case 0:
                return "STATE_NONE";
            case 1:
                return "STATE_LISTEN";
            case 2:
                return "STATE_CONNECTING";
            case 3:
                return "STATE_CONNECTED";
            case 4:
                return "STATE_CONNECT_FAIL";
            case 5:
                return "STATE_CONNECT_LOST";
            case 6:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_unknown";
            }
        }

        @Override
        public void onDeviceScan(BluetoothDevice bluetoothDevice) {
        }
    };

    /**
     * Installed by mtkCmdSend on MtkCmd objects without a listener; it forwards the raw reply
     * bytes to listeners and ignores failures.
     */
    private final com.obvelio.fundo.Cmd.Listener mDefaultMtkCmdCallback = new com.obvelio.fundo.Cmd.Listener() {
        @Override
        public void onDone(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, List<Pkt> responsePktList) {
            if (!(cmd instanceof MtkCmd)) return;

            MtkCmd mtkCmd = (MtkCmd) cmd;
            // A command with no reply or empty receive data produces no event.
            if (mtkCmd.rsp == null || mtkCmd.rsp.recvData == null) return;

            callIConnectListenerOnCommand_d2a(mtkCmd.rsp.recvData);
        }

        @Override
        public void onFailure(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, Throwable throwable) {
        }

        @Override
        public void onPreSend(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd) {
        }

        @Override
        public void onReceive(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, Pkt resp) {
        }

        @Override
        public void onSent(com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd cmd, boolean running) {
        }
    };

    private final Context context;
    private final int targetSdkVersion;
    private final String mAppKey;
    private final String mAppSecret;
    private final long initMode;
    private final BluetoothManager mBluetoothManager;
    private final BluetoothAdapter mBluetoothAdapter;

    /**
     * Runs once per SDK start-up. Bluetooth failures are only logged, so the helper still exists
     * with a null adapter, and connect later returns false.
     */
    KCTBluetoothHelper(Context context, String appKey, String appSecret, long initMode, int targetSdkVersion) {
        // Only the application context is kept, so an Activity passed in is not held for the
        // helper's lifetime.
        this.context = context.getApplicationContext();
        this.targetSdkVersion = targetSdkVersion;
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        this.initMode = initMode;
        Log.i(TAG, "KCT Bluetooth version is m2.1.0");
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
        this.mBluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (this.mBluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            this.mBluetoothAdapter = null;
        } else {
            this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        }
        if (this.mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
        // With bit 0x40000000000L the WearableManager is started at once and
        // mtkDoDestroyWearableManagerRunnable never tears it down; otherwise it starts on the
        // first connect to an MTK-category device.
        if ((initMode & 0x40000000000L) != 0) {
            initWearableManager();
        }
    }

    /**
     * Tears the helper down in order: HID helper, active link (with bond and stored auth cleared),
     * WearableManager, listeners (unregistering the last one also removes the broadcast receiver),
     * then the DFU listener.
     */
    void destroy() {
        synchronized (this) {
            if (this.hidConncetUtil != null) {
                this.hidConncetUtil.destroy();
                this.hidConncetUtil = null;
            }
        }
        disconnect(null, true);
        // disconnect has just queued a teardown 3 s ahead; this call destroys the manager at once,
        // and the queued run then returns early because isWearableManagerInit is false.
        destroyWearableManager();
        List<IConnectListener> listeners;
        synchronized (this.mIConnectListenerList) {
            // A copy is taken because unregisterListener edits the list being walked.
            listeners = new ArrayList<>(this.mIConnectListenerList);
        }
        for (IConnectListener listener : listeners) {
            unregisterListener(listener);
        }
        unregisterDFUProgressListener();
    }

    /**
     * Starts WearableManager once and attaches the EXCD, data sync and (optionally) map
     * controllers and the state listener. Calling it again only cancels a pending teardown.
     */
    private synchronized void initWearableManager() {
        // With bit 0x20000000000L MTK support is off entirely; connect refuses MTK-category
        // devices under the same bit.
        if ((initMode & 0x20000000000L) != 0) {
            return;
        }
        // A reconnect within the 3 s teardown delay keeps the running manager instead of
        // destroying and starting it again.
        mOtherHandler.cancel(mtkDoDestroyWearableManagerRunnable);
        if (isWearableManagerInit) {
            return;
        }
        isWearableManagerInit = true;
        Log.i(TAG, "WearableManager.getInstance().init()");
        // The config comes from the res/xml resource named wearable_config, found by name at
        // runtime; init failure is logged but the controllers are still attached.
        if (WearableManager.getInstance().init(true, context, "we had", Utils.getResId(context, "xml", "wearable_config"))) {
            Log.i(TAG, "initWearableManager: WearableManager.getInstance().init result success");
        } else {
            Log.e(TAG, "initWearableManager: WearableManager.getInstance().init result failure");
        }
        WearableManager.getInstance().addController(EXCDController.getInstance(mtkExcdInterface));
        WearableManager.getInstance().addController(DataSyncController.getInstance(context));
        // Bit 0x80000000000L decides whether MapController is attached; destroyWearableManager
        // checks the same bit so add and remove stay paired.
        if ((initMode & 0x80000000000L) != 0) {
            WearableManager.getInstance().addController(MapController.getInstance(context));
        }
        WearableManager.getInstance().registerWearableListener(wearableListener);
    }

    /**
     * Detaches everything initWearableManager attached, in reverse order, then destroys the
     * manager; a second call is a no-op.
     */
    private synchronized void destroyWearableManager() {
        if (!isWearableManagerInit) {
            return;
        }
        isWearableManagerInit = false;
        if ((initMode & 0x80000000000L) != 0) {
            WearableManager.getInstance().removeController(MapController.getInstance(context));
        }
        WearableManager.getInstance().removeController(DataSyncController.getInstance(context));
        WearableManager.getInstance().removeController(EXCDController.getInstance(mtkExcdInterface));
        WearableManager.getInstance().unregisterWearableListener(wearableListener);
        Log.i(TAG, "WearableManager.getInstance().destroy()");
        WearableManager.getInstance().destroy();
    }

    /**
     * Cancels any earlier teardown so only the last request counts; a delay of 0 or less runs the
     * teardown on the calling thread.
     */
    private void destroyWearableManagerDelay(long delayMillis) {
        mOtherHandler.cancel(mtkDoDestroyWearableManagerRunnable);
        if (delayMillis > 0) {
            mOtherHandler.executeDelayed(mtkDoDestroyWearableManagerRunnable, delayMillis);
        } else {
            mtkDoDestroyWearableManagerRunnable.run();
        }
    }

    Context getContext() {
        return this.context;
    }

    /**
     * Starts or resumes a connection and returns whether it was started. Returns true when already
     * connected and false when connecting already or on a precondition failure. Target fields, BLE
     * link, bonds and stored auth are set up here; the link is then opened through connectLe or
     * the three MTK steps.
     */
    synchronized boolean connect(BluetoothLeDevice leDevice, Boolean shouldPairBeforeConnectGatt, boolean encryptIfSupported, boolean boundAuthIfSupported) {
        if (leDevice == null) {
            Log.e(TAG, "connect: BluetoothLeDevice unspecified");
            return false;
        }
        String deviceTypeString = KCTBluetoothManager.deviceTypeString(leDevice.getDeviceType());
        Log.i(TAG, "connect(" + leDevice.getDevice() + "(deviceType=" + deviceTypeString + "=" + leDevice.getDeviceCategory()
                + "|" + leDevice.getDeviceMode() + "), shouldPairBeforeConnectGatt=" + shouldPairBeforeConnectGatt
                + ", encryptIfSupported=" + encryptIfSupported + ", boundAuthIfSupported=" + boundAuthIfSupported + ")");
        // Device type 0, or a type KCTBluetoothManager cannot name, is refused before any state
        // changes.
        if (deviceTypeString == null || leDevice.getDeviceType() == 0) {
            Log.e(TAG, "deviceType not supported");
            return false;
        }
        if ((initMode & 0x20000000000L) != 0 && leDevice.isMtkCategory()) {
            Log.e(TAG, "MTK category device is disabled!");
            return false;
        }
        // Null keeps the pairing preference the device object already has.
        if (shouldPairBeforeConnectGatt != null) {
            leDevice.setPairBeforeConnectGatt(shouldPairBeforeConnectGatt);
        }
        // These options are written onto the caller's device object before the adapter checks, so
        // they stay set even when the call returns false.
        leDevice.setEncryptIfSupported(encryptIfSupported);
        leDevice.setBoundAuthIfSupported(boundAuthIfSupported);
        if (this.mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        if (!this.mBluetoothAdapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter is not enable");
            return false;
        }
        boolean deviceChanged;
        // First connect: device data left from an earlier session (compat values, stored auth) is
        // cleared.
        if (this.mLeDevice == null) {
            this.mSavedLeDevice = leDevice;
            this.mLeDevice = leDevice;
            this.mWorkingLeDevice = leDevice;
            cleanDeviceAssociatedInfo();
            deviceChanged = true;
        } else if (this.mLeDevice.equals(leDevice) && this.mLeDevice.getDeviceType() == leDevice.getDeviceType()) {
            if (this.mWorkingLeDevice != null) {
                if (this.state == 2) {
                    Log.i(TAG, "connect: " + leDevice.getDevice() + ": already in connecting");
                    return false;
                }
                if (this.state == 3) {
                    Log.i(TAG, "connect: " + leDevice.getDevice() + ": already connected");
                    return true;
                }
            }
            this.mSavedLeDevice = leDevice;
            this.mLeDevice = leDevice;
            this.mWorkingLeDevice = leDevice;
            deviceChanged = false;
        } else {
            // Different device: the old BLE link is closed, device data cleared, and the old KCT
            // LE device unbonded if it was bonded, so it does not stay paired with the phone.
            BluetoothLeDevice mWroteLeDevice = this.mLeDevice;
            this.mSavedLeDevice = leDevice;
            this.mLeDevice = leDevice;
            this.mWorkingLeDevice = leDevice;
            closeBleConn();
            cleanDeviceAssociatedInfo();
            if (mWroteLeDevice.isKctLeCategory() && mWroteLeDevice.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                PairUtil.removeBond(mWroteLeDevice.getDevice());
            }
            deviceChanged = true;
        }
        // State 2 is set and broadcast directly, not through setConnectionState, so listeners hear
        // connecting again even when the state was already 2.
        this.state = 2;
        callIConnectListenerOnConnectState(0, 2);
        if (this.mWorkingLeDevice.isMtkCategory()) {
            initWearableManager();
            // An MTK target must not keep a BLE link to an earlier device.
            closeBleConn();
            int connectState = WearableManager.getInstance().getConnectState();
            // Changing device drops the manager's current link. If it was connecting or connected
            // (2, 3), the reconnect is left to the wearable listener: its device-changed branch
            // schedules the three steps once the manager reports a state other than 2, 3 or 6.
            if (deviceChanged) {
                mtkDoDisconnect();
                if (connectState == 2 || connectState == 3) {
                    return true;
                }
            }
            // The three steps are scheduled at 200, 250 and 300 ms on the same handler, so they
            // run in order even if connect is called again before they fire.
            mtkSwitchMode();
            mtkSetRemoteDevice();
            mtkDoConnect();
            return true;
        }
        connectLe(leDevice);
        return true;
    }

    // caller holds the lock
    private void closeBleConn() {
        // Clears the field before closing, so callbacks from the closing Conn fail the identity
        // check and do not change helper state; close(100L) passes a 100 ms argument.
        if (this.mBleConn != null) {
            Conn conn = this.mBleConn;
            this.mBleConn = null;
            conn.disconnect();
            conn.close(100L);
        }
    }

    /**
     * Opens the BLE link with a delay. The Conn is made only when none exists, and bit 0x10000L of
     * initMode is passed to its constructor.
     */
    private void connectLe(BluetoothLeDevice leDevice) {
        if (this.mBleConn == null) {
            this.mBleConn = new Conn(context, leDevice, mOtherHandler, mConnCallback, (initMode & 0x10000L) != 0);
        }
        // wait a little after the last scan was stopped
        long delayMillis = mStopScanTimeMillis + 300L - SystemClock.elapsedRealtime();
        // Example: the scan stopped at t = 10 000 ms and it is now 10 150 ms, so the connect waits
        // 150 ms; once 300 ms have passed the delay is clamped to 0.
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        final Conn conn = this.mBleConn;
        mOtherHandler.executeDelayed(new Runnable() {
            @Override
            public void run() {
                // A disconnect or device change during the delay replaces or clears mBleConn, and
                // the stale connect is then skipped. The check is made under the lock, but
                // conn.connect() runs outside it.
                synchronized (KCTBluetoothHelper.this) {
                    if (conn != mBleConn) {
                        return;
                    }
                }
                conn.connect();
            }
        }, delayMillis);
    }

    /**
     * Pairs the device if it is not bonded, then connects the HID profile when shouldConnectHid
     * allows it; otherwise the pairing result is returned.
     */
    @Deprecated
    boolean hidConnect(BluetoothDevice hidDevice) {
        if (hidDevice == null) {
            return false;
        }
        synchronized (this) {
            // The HID helper is made lazily under the lock; destroy releases it.
            if (this.hidConncetUtil == null) {
                this.hidConncetUtil = new HidConncetUtil(this.context);
            }
        }

        boolean isPaired = hidConncetUtil.isBonded(hidDevice);
        if (!isPaired) {
            isPaired = PairUtil.pair(hidDevice);
        }
        if (!shouldConnectHid()) {
            return isPaired;
        }

        return hidConncetUtil.connect(hidDevice);
    }

    /**
     * Returns false on Android 9+ when the app also targets 28 or higher, and on API 23 for two
     * brand/model pairs named in the code; true otherwise.
     */
    private boolean shouldConnectHid() {
        if (Build.VERSION.SDK_INT >= 28 && this.targetSdkVersion >= 28) {
            Log.i(TAG, "hidConnect: Android Pie (Android 9) do not support connect HID programmatically");
            return false;
        } else if (Build.VERSION.SDK_INT != 23 || (!(Build.BRAND.equals("Xiaomi") && Build.MODEL.equals("Redmi 4A")) && !(Build.BRAND.equals("OPPO") && Build.MODEL.equals("OPPO A57")))) {
            return true;
        } else {
            Log.i(TAG, "hidConnect: this phone has gatt bug when HID connected");
            return false;
        }
    }

    /**
     * Unpairs first; a successful unpair, or a phone where HID control is off, ends the call with
     * the unpair result. Otherwise HID disconnect decides the result.
     */
    @Deprecated
    boolean hidDisConnect(BluetoothDevice hidDevice) {
        if (hidDevice == null) {
            // A null device counts as already disconnected.
            return true;
        }
        synchronized (this) {
            if (this.hidConncetUtil == null) {
                this.hidConncetUtil = new HidConncetUtil(this.context);
            }
        }

        boolean isUnpaired = PairUtil.unPair(hidDevice);
        if (isUnpaired || !shouldConnectHid()) {
            return isUnpaired;
        }

        return hidConncetUtil.disConnect(hidDevice);
    }

    boolean unPair(BluetoothDevice device) {
        // A null device counts as already unpaired.
        if (device == null) return true;
        return PairUtil.unPair(device);
    }

    /**
     * Stops the link to the current device, or to leDevice if it matches. With close the device is
     * forgotten, its KCT LE bond and stored auth cleared, and the WearableManager torn down after
     * 3 s.
     */
    synchronized void disconnect(BluetoothLeDevice leDevice, boolean close) {
        Log.i(TAG, "disconnect([" + leDevice + "], close=" + close + ")");
        // A request for some other device is ignored, so an old screen cannot drop a newer
        // connection.
        if (leDevice != null && !leDevice.equals(this.mLeDevice)) {
            Log.w(TAG, "disconnect: [" + leDevice + "] never connect, do nothing");
            return;
        }
        if (this.mLeDevice == null) {
            return;
        }
        // Clearing mWorkingLeDevice first makes the wearable listener treat any later manager link
        // as unwanted and disconnect it.
        if (this.mWorkingLeDevice != null) {
            this.mWorkingLeDevice = null;
            closeBleConn();
            mtkDoDisconnect();
        }
        if (close) {
            cleanBondAuthInfo();
            if (this.mLeDevice.isKctLeCategory() && this.mLeDevice.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                PairUtil.removeBond(this.mLeDevice.getDevice());
            }
            this.mLeDevice = null;
            // The 3 s delay lets a quick connect() cancel the teardown through
            // initWearableManager.
            destroyWearableManagerDelay(3000L);
        }
        // State 4 is reported only if it differs from the current state, because
        // setConnectionState filters repeats.
        setConnectionState(0, 4);
    }

    /**
     * Clears the stored authenticated address, so the next BLE handshake cannot skip auth on a
     * stored match.
     */
    void cleanBondAuthInfo() {
        SharedPreferencesUtils.setAuthedDeviceAddress(this.context, null);
    }

    /**
     * Resets values learned from the previous device so a new one does not inherit them; the BLE
     * link itself is not touched.
     */
    private void cleanDeviceAssociatedInfo() {
        this.mGPSChipType = 0;
        this.weatherSupportType = 1;
        this.supportLongMessagePush = null;
        this.alarmClockVersion = null;
        this.mWatchFaceCompatInfo = null;
        cleanBondAuthInfo();
    }

    /**
     * Maps Conn pairing results -1 to -4 onto states 7 to 10; other codes change nothing. A stale
     * Conn is told to disconnect.
     */
    private synchronized void onPairState(Conn conn, int bondReason) {
        if (conn != mBleConn) {
            Log.d(TAG, conn.getDevice() + ": we do not connect this devices, maybe disconnected");
            conn.disconnect();
            return;
        }

        switch (bondReason) {
        case -1:
            setConnectionState(0, 7);
            break;
        case -2:
            setConnectionState(0, 8);
            break;
        case -3:
            setConnectionState(0, 9);
            break;
        case -4:
            setConnectionState(0, 10);
            break;
        }
    }

    /**
     * A stale Conn that reports connecting is told to disconnect, so only mBleConn reaches the
     * listeners.
     */
    private synchronized void onConnecting(Conn conn, int gattStatus) {
        if (conn != mBleConn) {
            Log.d(TAG, conn.getDevice() + ": we do not connect this devices, maybe disconnected");
            conn.disconnect();
            return;
        }

        setConnectionState(gattStatus, 2);
    }

    /**
     * Runs when the GATT link is up: device data is reset, listeners are told the device, then
     * auth runs (or is skipped) before state 3 is set.
     */
    private synchronized void onConnected(Conn conn, int gattStatus) {
        if (conn != mBleConn) {
            Log.d(TAG, conn.getDevice() + ": we do not connect this devices, maybe disconnected");
            conn.disconnect();
            return;
        }

        // Values from an earlier link to the same device are cleared before the new compatibility
        // reply arrives.
        mGPSChipType = 0;
        weatherSupportType = 1;
        supportLongMessagePush = null;
        alarmClockVersion = null;
        mWatchFaceCompatInfo = null;

        callIConnectListenerOnConnectDevice(conn.getDevice());

        // A device in DFU mode skips auth and the compatibility query, because it takes firmware
        // only.
        if (conn.getLeDevice().isDfuMode()) {
            // 强制设置连接成功
            setConnectionState(gattStatus, 3);
            return;
        }

        // Devices without auth support go straight to onAuthenticated.
        if (conn.isAuthenticationSupported()) {
            authenticate(conn);
        } else {
            onAuthenticated(conn);
        }
    }

    private synchronized void onDisconnecting(Conn conn, int disconnectReason) {
    }

    /**
     * Ends the link: a stale Conn is only closed; for the current one, disconnect reason 4 is
     * reported as status -2, other reasons pass the GATT status through, and state 4 is set.
     */
    private synchronized void onDisconnected(Conn conn, int disconnectReason, int gattStatus) {
        if (conn != mBleConn) {
            conn.close();
            return;
        }

        // 连接失败
        int status = disconnectReason == 4 ? -2 : gattStatus;

        mBleConn.close();
        mBleConn = null;
        // Clearing the working device stops a2d and exec from using the closed link; mLeDevice is
        // kept so a later connect to the same device counts as unchanged.
        mWorkingLeDevice = null;

        setConnectionState(status, 4);
    }

    /**
     * Forwards unasked packets from the current link to listeners, but only while connected, so
     * nothing arrives during auth.
     */
    private synchronized void onEvent(Conn connection, Pkt pkt) {
        if (connection != this.mBleConn) {
            return;
        }

        if (this.state != 3) {
            return;
        }

        // Only FunDoPkt payloads are forwarded; other packet kinds are dropped.
        if (pkt instanceof FunDoPkt) {
            callIConnectListenerOnCommand_d2a(pkt.getBytes());
        }
    }

    /**
     * Variant used by mDefaultCmdCallback for command replies, with the same current-link and
     * connected checks.
     */
    private synchronized void onEvent(Conn connection, List<FunDoPkt> funDoPkts) {
        if (connection != this.mBleConn) {
            return;
        }

        if (this.state != 3) {
            return;
        }

        callIConnectListenerOnCommand_d2a(funDoPkts);
    }

    /**
     * Runs the remote app-key check when the device reports a new series number; a repeated number
     * does nothing.
     */
    private void onSeriesNumberGot(final int seriesNumber) {
        if (this.seriesNumber != seriesNumber) {
            this.seriesNumber = seriesNumber;

            // With bit 0x10000000000000L the number is stored but no check runs, and a2d skips the
            // restriction test under the same bit.
            if ((initMode & 0x10000000000000L) != 0) {
                return;
            }

            final String appKey = mAppKey;
            final String appSecret = mAppSecret;
            // Device values are read now, because the request runs later on another thread when
            // the fields may have changed.
            final BluetoothLeDevice leDevice = mWorkingLeDevice;
            // The check runs only with both credentials set and only until it has succeeded once.
            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret) && isAppKeyRestricted == null) {
                // Characters compared against the "code" field of a failed reply to decide whether
                // sending is blocked.
                final byte[] restricted = {
                        'A', 'P', 'P', '_', 'K', 'E', 'Y', '_', 'R', 'E', 'S', 'T', 'R', 'I', 'C', 'T', 'E', 'D',
                };
                // The HTTP request runs on a background executor, so the Conn callback thread is
                // never blocked on the network.
                ExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String urlString = ApiUrl.getInstance(context).getAppKeyAuthUrl(
                                    appKey,
                                    appSecret,
                                    leDevice != null ? leDevice.getAddress() : null,
                                    leDevice != null ? leDevice.getName() : null,
                                    seriesNumber
                            );
                            String data = HTTPUtil.sendGet(urlString);
                            if (!TextUtils.isEmpty(data)) {
                                JSONObject json = new JSONObject(data);
                                boolean codeKeyRestricted = false;
                                // A successful reply, or a failure with any other code, counts as
                                // not blocked.
                                if (!json.getBoolean("success")) {
                                    if ((new String(restricted)).equals(json.getString("code"))) {
                                        codeKeyRestricted = true;
                                    }
                                }
                                final boolean finalAppKeyRestricted = codeKeyRestricted;
                                Log.v(TAG, "CK " + isAppKeyRestricted + " -> " + finalAppKeyRestricted);
                                // The result is written on the other handler rather than the
                                // executor thread.
                                mOtherHandler.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        isAppKeyRestricted = finalAppKeyRestricted;
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            // Any network or parse error leaves the flag null, so the next series
                            // number change tries again.
                            Log.v(TAG, "CK " + Utils.getThrowableMessage(e));
                        }
                    }
                });
            }
        }
    }

    /**
     * Auth can be skipped only when the link's address equals the stored authenticated one.
     */
    private void authenticate(Conn conn) {
        String authedDeviceAddress = SharedPreferencesUtils.getAuthedDeviceAddress(context);
        doAuthenticate(conn, conn.isHandshakeSupported(), conn.getDevice().getAddress().equals(authedDeviceAddress));
    }

    /**
     * Sends the bond handshake (key 0x55) and turns the reply or failure into accept
     * (onAuthenticated), reject (state 6 and disconnect) or nothing when the link is already gone.
     */
    private void doAuthenticate(final Conn conn, boolean isHandshakeSupported, boolean isSaidBonded) {
        // Without handshake support, a stored match is enough and no packet is sent.
        if (!isHandshakeSupported && isSaidBonded) {
            onAuthenticated(conn);
            return;
        }

        boolean handshakeSaidBonded = isSaidBonded;
        // Bit 0x1000000L always claims the device was bonded before, whatever the stored address
        // says.
        if ((initMode & 0x1000000L) != 0) {
            handshakeSaidBonded = true;
        }

        // Handshake-capable devices get one byte (1 = already bonded, 0 = not); others get an
        // empty request. A 15 s wait with no retry keeps a silent device from stalling forever.
        exec(conn, Cmd.newBuilder(DevicePkt.newBuilder()
                .setKey(0x55)
                .setValue(isHandshakeSupported ? new byte[]{(byte) (handshakeSaidBonded ? 1 : 0)} : null)
        )
                .waitResponse(true)
                .waitResponseTimeout(15000L)
                .maxRetry(0)
                .callbackOnMainThread(false)
                .callback(new Cmd.Callback() {
                    @Override
                    public void onSent(Conn conn, Cmd cmd, boolean running) {
                        // State 5 marks the handshake as sent and awaiting a reply.
                        KCTBluetoothHelper.this.setConnectionState(0, 5);
                    }

                    @Override
                    public void onDone(Conn conn, Cmd cmd, List<Pkt> responsePktList) {
                        synchronized (KCTBluetoothHelper.this) {
                            // Replies that reach a closed or replaced link are ignored.
                            if (mBleConn != conn) return;
                        }

                        if (!responsePktList.isEmpty()) {
                            Pkt pkt = responsePktList.get(0);
                            if (pkt instanceof DevicePkt) {
                                DevicePkt devicePkt = (DevicePkt) pkt;
                                // Only a 0x56 reply with at least one payload byte can reject: 1
                                // accepts, any other value rejects and disconnects.
                                if (devicePkt.getKey() == 0x56) {
                                    // BOND_AUTH
                                    byte[] respData = devicePkt.getPayload();
                                    if (respData.length >= 1) {
                                        if (respData[0] != 1) {
                                            Log.e(TAG, conn.getDevice() + ": BOND_AUTH: rejected");
                                            KCTBluetoothHelper.this.setConnectionState(0, 6);
                                            conn.disconnect();
                                            return;
                                        }
                                        Log.i(TAG, conn.getDevice() + ": BOND_AUTH: accept");
                                        KCTBluetoothHelper.this.onAuthenticated(conn);
                                        return;
                                    }
                                }
                            }
                        }
                        // Any other reply shape is accepted, so devices that answer differently
                        // can still connect.
                        Log.i(TAG, conn.getDevice() + ": BOND_AUTH: default accept");
                        KCTBluetoothHelper.this.onAuthenticated(conn);
                    }

                    @Override
                    public void onFailure(Conn failedConn, Cmd cmd, Throwable throwable) {
                        synchronized (KCTBluetoothHelper.this) {
                            if (mBleConn != failedConn) return;
                        }

                        // null: do nothing, the connection is already gone
                        Boolean accept;
                        String m;
                        // Cancel, timeout and unknown errors accept so the link still comes up. IO
                        // errors with message "disconnected" or "not connected yet" do nothing
                        // because the link is gone; other IO errors disconnect.
                        if (throwable instanceof OperationCanceledException) {
                            accept = true;
                            m = "BOND_AUTH: canceled" + ", default accept";
                        } else if (throwable instanceof TimeoutException) {
                            accept = true;
                            m = "BOND_AUTH: timeout" + ", default accept";
                        } else if (throwable instanceof IOException) {
                            String tm = throwable.getMessage();
                            if ("disconnected".equals(tm) || "not connected yet".equals(tm)) {
                                accept = null;
                            } else {
                                accept = false;
                            }
                            m = "BOND_AUTH: onFailure: " + Utils.getThrowableMessage(throwable);
                        } else {
                            accept = true;
                            m = "BOND_AUTH: onFailure: " + Utils.getThrowableMessage(throwable);
                        }

                        Log.w(TAG, conn.getDevice() + ": " + m);

                        if (accept == null) {
                            return;
                        }
                        if (accept) {
                            KCTBluetoothHelper.this.onAuthenticated(conn);
                        } else {
                            conn.disconnect();
                        }
                    }
                }));
    }

    /**
     * Stores this device as authenticated, asks for compatibility bytes (key 0x14, one retry),
     * then sets state 3 at once without waiting for the reply.
     */
    private void onAuthenticated(final Conn conn) {
        SharedPreferencesUtils.setAuthedDeviceAddress(context, conn.getDevice());
        exec(conn, Cmd.newBuilder(FirmwarePkt.newBuilder().setKey(0x14))
                .waitResponse(true)
                .maxRetry(1)
                .callbackOnMainThread(false)
                .callback(new Cmd.Callback() {
                    @Override
                    public void onDone(Conn conn, Cmd cmd, List<Pkt> responsePktList) {
                        synchronized (KCTBluetoothHelper.this) {
                            if (mBleConn != conn) return;
                        }

                        if (!responsePktList.isEmpty()) {
                            Pkt pkt = responsePktList.get(0);
                            if (pkt instanceof FirmwarePkt) {
                                FirmwarePkt firmwarePkt = (FirmwarePkt) pkt;
                                // Only a 0x15 reply is parsed; any other reply leaves the defaults
                                // set in onConnected.
                                if (firmwarePkt.getKey() == 0x15) {
                                    // COMPAT_INFO
                                    byte[] respData = firmwarePkt.getPayload();
                                    // Fields are read by position only when the payload is long
                                    // enough. Example: a 5-byte payload sets GPS chip type (byte
                                    // 3) and weather type (byte 4), while long messages and alarm
                                    // version keep their null defaults.
                                    if (respData.length >= 4) {
                                        mGPSChipType = respData[3] & 0xFF;
                                    }
                                    if (respData.length >= 5) {
                                        weatherSupportType = respData[4] & 0xFF;
                                    }
                                    if (respData.length >= 7) {
                                        supportLongMessagePush = ((respData[6] & 0xFF) == 1);
                                    }
                                    if (respData.length >= 10) {
                                        alarmClockVersion = (respData[9] & 0xFF);
                                    }
                                    Log.i(TAG, "COMPAT_INFO: GPSChipType=" + mGPSChipType
                                            + " weatherSupportType=" + weatherSupportType
                                            + " supportLongMessagePush=" + supportLongMessagePush
                                            + " alarmClockVersion=" + alarmClockVersion
                                    );
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Conn failedConn, Cmd cmd, Throwable throwable) {
                        synchronized (KCTBluetoothHelper.this) {
                            if (mBleConn != failedConn) return;
                        }

                        // A failed query is only logged; the getters then return their defaults
                        // for this link.
                        Log.v(TAG, conn.getDevice() + ": COMPAT_INFO: onFailure: " + Utils.getThrowableMessage(throwable));
                    }
                }));

        // Listeners see connected before the compatibility reply comes in, so values read right
        // after may still be the defaults.
        setConnectionState(0, 3);
    }

    /**
     * Sends raw command bytes from the app. A BLE link wraps them as a Pkt and runs
     * cmdPktCompatConv; an MTK link hands them to EXCDController. Returns false when not connected
     * or when the app key is blocked.
     */
    boolean a2d(byte[] cmdBuf, boolean waitResponse, Long waitResponseTimeout, boolean allowSplitLongPkt) {
        Conn conn = null;
        boolean ok;
        synchronized (this) {
            if (mWorkingLeDevice == null) {
                Log.w(TAG, "a2d(bytes): bluetooth is not connected: LeDevice is null");
                return false;
            } else if (mWorkingLeDevice.isKctLeCategory() && state == 3 && mBleConn != null) {
                conn = mBleConn;
                ok = true;
            } else {
                ok = mWorkingLeDevice.isMtkCategory() && state == 3;
            }
        }
        if (ok) {
            if ((initMode & 0x10000000000000L) == 0) {
                Boolean restricted = this.isAppKeyRestricted;
                // Only a finished check that came back blocked stops the send; an unfinished check
                // (null) lets it through.
                if (restricted != null && restricted) {
                    Log.v(TAG, "a2d CK true");
                    return false;
                }
            }
            if (conn == null) {
                // MTK sends report true once queued; replies come back through
                // mDefaultMtkCmdCallback.
                mtkCmdSend(cmdBuf);
                return true;
            }
            // allowSplitLongPkt is passed to Pkt.Factory.valueOf, which parses the bytes; the
            // result may then be rewritten for the device's alarm version.
            Pkt pkt = cmdPktCompatConv(Pkt.Factory.valueOf(cmdBuf, allowSplitLongPkt));
            // No callback is set, so exec(Conn, Cmd) installs mDefaultCmdCallback and any reply
            // reaches listeners as an event.
            exec(mBleConn, Cmd.newBuilder(pkt).waitResponse(waitResponse).waitResponseTimeout(waitResponseTimeout));
            return true;
        } else {
            Log.d(TAG, "a2d(bytes): bluetooth is not connected: no connection");
            return false;
        }
    }

    // converts alarm clock setting commands between the 5-byte (version 0) and 28-byte (version 1) item layouts
    private Pkt cmdPktCompatConv(Pkt pkt) {
        // Rewrites alarm settings (command 2) between the 5-byte key 33 item and the 28-byte key
        // 70 item so the app can send either one. Other packets, and keys that already match the
        // version, pass through unchanged.
        if (pkt instanceof FunDoPkt) {
            FunDoPkt funDoPkt = (FunDoPkt) pkt;
            if (funDoPkt.getCmd() == 2) {
                int key = funDoPkt.getKey();
                if (key == 33) {
                    // Key 33 is converted only when the device reports a non-zero alarm version.
                    if (getAlarmClockVersion() != 0) {
                        Log.i(TAG, "setAlarmClock version 0 --> 1");
                        byte[] payload = funDoPkt.getPayload();
                        // Example: a 10-byte payload holds 2 items and becomes 56 bytes; leftover
                        // bytes beyond a whole item are dropped.
                        int count = payload.length / 5;
                        byte[] converted = new byte[count * 28];
                        for (int n = 0; n < count; n++) {
                            int dst = n * 28;
                            int src = n * 5;
                            // Bytes 0, 1 and 3 are copied, and bytes 4 to 27 of each new item stay
                            // zero.
                            converted[dst] = payload[src];
                            converted[dst + 1] = payload[src + 1];
                            int hour = payload[src + 2] & 0x7F;
                            converted[dst + 3] = payload[src + 3];
                            boolean enabled = payload[src + 4] != 0;
                            // Byte 2 of the new item holds the hour in its low 7 bits and the
                            // enable flag in bit 7. Example: hour 7 enabled gives 0x87, disabled
                            // gives 0x07.
                            converted[dst + 2] = (byte) ((enabled ? 0x80 : 0) | hour);
                        }
                        // Sequence, direction, next-packet, ok and timeout are copied so the
                        // rebuilt SettingPkt sits in the same command flow.
                        pkt = SettingPkt.newBuilder().setKey(70).setValue(converted).setSeq(funDoPkt.getSeq())
                                .setDirection(funDoPkt.isResponse()).setHasNextPkt(funDoPkt.hasNextPkt()).setIsOk(funDoPkt.isOk())
                                .setWaitResponseTimeout(funDoPkt.waitResponseTimeout()).build();
                    }
                } else if (key == 70 && getAlarmClockVersion() != 1) {
                    Log.i(TAG, "setAlarmClock version 1 --> 0");
                    byte[] payload = funDoPkt.getPayload();
                    int count = payload.length / 28;
                    byte[] converted = new byte[count * 5];
                    for (int n = 0; n < count; n++) {
                        int dst = n * 5;
                        int src = n * 28;
                        converted[dst] = payload[src];
                        converted[dst + 1] = payload[src + 1];
                        // Bytes 2 and 3 lose bit 7, and the enable byte is rebuilt from bit 7 of
                        // byte 2. Example: 0x87 gives hour 7 and enable 1.
                        converted[dst + 2] = (byte) (payload[src + 2] & 0x7F);
                        converted[dst + 3] = (byte) (payload[src + 3] & 0x7F);
                        converted[dst + 4] = (byte) ((payload[src + 2] & 0x80) != 0 ? 1 : 0);
                    }
                    return SettingPkt.newBuilder().setKey(33).setValue(converted).setSeq(funDoPkt.getSeq())
                            .setDirection(funDoPkt.isResponse()).setHasNextPkt(funDoPkt.hasNextPkt()).setIsOk(funDoPkt.isOk())
                            .setWaitResponseTimeout(funDoPkt.waitResponseTimeout()).build();
                }
            }
        }
        return pkt;
    }

    /**
     * Builds the command and routes it through exec(com.obvelio.fundo.Cmd).
     */
    boolean exec(Cmd.Builder cmdBuilder) {
        return exec(cmdBuilder.build());
    }

    /**
     * Runs the command only if the caller's device is still the last one passed to connect.
     * Otherwise its callback gets IOException("not connect") on the chosen handler, and the method
     * still returns true.
     */
    synchronized boolean exec(BluetoothLeDevice lastLeDevice, final Cmd cmd) {
        if (!lastLeDevice.equals(mSavedLeDevice)) {
            final com.obvelio.fundo.Cmd.Listener listener = cmd.getCallback();
            if (listener != null) {
                HandlerBase handler = cmd.callbackOnMainThread() ? mMainHandler : mOtherHandler;
                handler.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(null, cmd, new IOException("not connect"));
                    }
                });
            }
            return true;
        }
        return exec(cmd);
    }

    /**
     * Routes a command to the active transport: MtkCmd to EXCDController on MTK links, BLE Cmd to
     * mBleConn on KCT LE links. A wrong type or no link fails with an exception matching the case.
     */
    synchronized boolean exec(final com.obvelio.fundo.Cmd cmd) {
        Throwable throwable;
        Conn conn = null;
        boolean ok;
        // The method is already synchronized, so this inner block takes a lock the thread already
        // holds.
        synchronized (this) {
            if (mWorkingLeDevice == null) {
                Log.w(TAG, "exec(cmd): bluetooth is not connected: LeDevice is null");
                return false;
            } else if (mWorkingLeDevice.isKctLeCategory() && state == 3 && mBleConn != null) {
                conn = mBleConn;
                ok = true;
            } else {
                ok = mWorkingLeDevice.isMtkCategory() && state == 3;
            }
        }
        if (ok) {
            if (conn == null) {
                if (cmd instanceof MtkCmd) {
                    mtkCmdSend((MtkCmd) cmd);
                    return true;
                }
                Log.w(TAG, "exec: Not MTK cmd");
                throwable = new InvalidObjectException("not correct request command: expect MTK");
            } else {
                if (cmd instanceof Cmd) {
                    exec(mBleConn, (Cmd) cmd);
                    return true;
                }
                Log.w(TAG, "exec: Not BLE cmd");
                throwable = new InvalidObjectException("not correct request command: expect BLE");
            }
        } else {
            Log.d(TAG, "exec(cmd): bluetooth is not connected: no connection");
            throwable = new IOException("not connect");
        }
        // Failures reach the command's listener on its chosen handler with a null connection. The
        // method returns true when a listener will be told, false when the failure is silent.
        final com.obvelio.fundo.Cmd.Listener listener = cmd.getListener();
        if (listener != null) {
            final Throwable finalThrowable = throwable;
            HandlerBase handler = cmd.callbackOnMainThread() ? mMainHandler : mOtherHandler;
            handler.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(null, cmd, finalThrowable);
                }
            });
            return true;
        }
        return false;
    }

    void exec(Conn conn, Cmd.Builder cmdBuilder) {
        exec(conn, cmdBuilder.build());
    }

    /**
     * Queues a command on a given link. Commands without a callback get mDefaultCmdCallback on the
     * other handler, so their replies still reach listeners.
     */
    void exec(Conn conn, Cmd cmd) {
        if (cmd.getCallback() == null) {
            cmd.setCallbackOnMainThread(false);
            cmd.setCallback(mDefaultCmdCallback);
        }

        conn.postCmd(cmd);
    }

    /**
     * Streams a flash block to a type-1 device over the current BLE link. Throws IOException with
     * no device or no link, and UnsupportedOperationException for other device types.
     */
    synchronized PushFlashDataController pushFlashData(int flashDataType, int flashBlockType, InputStream data, boolean isVerifyIntegrity, long offset, Integer dataSizeToPush, Long dataCrcToVerify, PushFlashDataCallback callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "pushFlashData: not connect any device");
            throw new IOException("not connect any device");
        } else if (mWorkingLeDevice.getDeviceType() != 1) {
            Log.w(TAG, "pushFlashData: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3 || mBleConn == null) {
            Log.w(TAG, "pushFlashData: not yet connected");
            throw new IOException("not yet connected");
        } else {
            return mBleConn.pushFlashData(flashDataType, flashBlockType, data, isVerifyIntegrity, offset, dataSizeToPush, dataCrcToVerify, callback, true);
        }
    }

    /**
     * Asks the device chain firmware info, then dial status, then dial or background compat info
     * for a CustomClockDialCompatInfo. Concurrent callers share one query, failures deliver a
     * default object, and the callback runs on the main handler.
     */
    @Deprecated
    void customClockDialGetCompatInfo(Consumer<CustomClockDialCompatInfo> callback) {
        // A one-element array lets the posted runnables read the value callCallback picks.
        final CustomClockDialCompatInfo[] compatInfo = new CustomClockDialCompatInfo[]{null};
        final HandlerBase handler = mMainHandler;

        // Delivers the current result to every waiting consumer and clears
        // mCustomClockDialCompatInfoWrap, so the next call queries the device again.
        final Runnable callCallback = new Runnable() {
            @Override
            public void run() {
                final List<Consumer<CustomClockDialCompatInfo>> finalConsumers;
                final boolean shouldDefer;
                synchronized (KCTBluetoothHelper.this) {
                    // No stored result means failure or no link, so consumers get an empty default
                    // 50 ms later instead of at once.
                    if (mCustomClockDialCompatInfoWrap == null) {
                        shouldDefer = true;
                        compatInfo[0] = new CustomClockDialCompatInfo();
                    } else {
                        shouldDefer = false;
                        compatInfo[0] = mCustomClockDialCompatInfoWrap[0];
                    }
                    // A null slot means another caller's query is still running, so the waiting
                    // consumers are kept for that query's result.
                    if (compatInfo[0] == null) {
                        finalConsumers = null;
                    } else {
                        finalConsumers = new ArrayList<>(mCustomClockDialCompatInfoConsumers);
                        mCustomClockDialCompatInfoConsumers.clear();
                    }
                    mCustomClockDialCompatInfoWrap = null;
                }
                if (compatInfo[0] != null) {
                    handler.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (final Consumer<CustomClockDialCompatInfo> consumer : finalConsumers) {
                                // Each consumer is posted on its own, so a slow or throwing
                                // consumer does not hold up the others.
                                handler.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        consumer.accept(compatInfo[0]);
                                    }
                                });
                            }
                        }
                    }, shouldDefer ? 50L : 0L);
                }
            }
        };

        synchronized (this) {
            // The same consumer object is queued once even if it calls again while a query runs.
            if (callback != null && !mCustomClockDialCompatInfoConsumers.contains(callback)) {
                mCustomClockDialCompatInfoConsumers.add(callback);
            }
            // A running query just gains this consumer; a finished result is delivered at once
            // through callCallback below.
            if (mCustomClockDialCompatInfoWrap != null) {
                if (mCustomClockDialCompatInfoWrap[0] == null) {
                    // a query is already in progress
                    return;
                }
            } else {
                mCustomClockDialCompatInfoWrap = new CustomClockDialCompatInfo[1];

                // No device or a non-type-1 device gets an empty default as the final answer
                // without touching the device.
                if (mLeDevice == null) {
                    Log.w(TAG, "customClockDialGetCompatInfo: not connect any device");
                    mCustomClockDialCompatInfoWrap[0] = new CustomClockDialCompatInfo();
                } else if (mLeDevice.getDeviceType() != 1) {
                    Log.w(TAG, "customClockDialGetCompatInfo: this device not supported this operation");
                    mCustomClockDialCompatInfoWrap[0] = new CustomClockDialCompatInfo();
                } else if (state != 3 || mBleConn == null) {
                    Log.w(TAG, "customClockDialGetCompatInfo: not yet connected");
                    // No link yet: the wrap is cleared so callCallback supplies the default after
                    // 50 ms.
                    mCustomClockDialCompatInfoWrap = null;
                } else {
                    final Conn conn = mBleConn;
                    // All steps use the link captured here and reply off the main thread; each
                    // step ends in setAndCallback.
                    FunDo.with(this).getFirmwareInfo()
                            .on(conn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<FirmwareInfo>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, final FirmwareInfo firmwareInfo) {
                                    Log.v(TAG, "customClockDialGetCompatInfo: getFirmwareInfo: " + firmwareInfo);
                                    // A null firmware info means the reply could not be parsed; an
                                    // empty default is delivered.
                                    if (firmwareInfo == null) {
                                        Log.w(TAG, "customClockDialGetCompatInfo: getFirmwareInfo: device invalid response");
                                        setAndCallback(new CustomClockDialCompatInfo());
                                        return;
                                    }
                                    customClockDialGetStatus(firmwareInfo);
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "customClockDialGetCompatInfo: getFirmwareInfo: onUnsupported");
                                    setAndCallback(new CustomClockDialCompatInfo());
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "customClockDialGetCompatInfo: getFirmwareInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                                    // Transport failures store null, so callCallback supplies the
                                    // delayed default and a later call tries again.
                                    setAndCallback(null);
                                }

                                private void customClockDialGetStatus(final FirmwareInfo firmwareInfo) {
                                    FunDo.with(this).customClockDialGetStatus()
                                            .on(conn)
                                            .callbackOnMainThread(false)
                                            .enqueue(new Callback<CustomClockDial.Status>() {
                                                @Override
                                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, final CustomClockDial.Status status) {
                                                    Log.v(TAG, "customClockDialGetCompatInfo: customClockDialGetStatus: " + status);
                                                    if (status == null) {
                                                        Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetStatus: device invalid response");
                                                    } else if (status.supportCustom) {
                                                        customClockDialGetCompatInfo(firmwareInfo, status);
                                                        return;
                                                    } else if (status.supportChangeBackground) {
                                                        customClockDialGetBackgroundCompatInfo(firmwareInfo, status);
                                                        return;
                                                    }

                                                    setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                }

                                                @Override
                                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetStatus: onUnsupported");
                                                    setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                }

                                                @Override
                                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetStatus: onFailure: " + Utils.getThrowableMessage(throwable));
                                                    setAndCallback(null);
                                                }
                                            });
                                }

                                private void customClockDialGetCompatInfo(final FirmwareInfo firmwareInfo, final CustomClockDial.Status status) {
                                    FunDo.with(KCTBluetoothHelper.this).customClockDialGetCompatInfo()
                                            .on(conn)
                                            .callbackOnMainThread(false)
                                            .enqueue(new Callback<CustomClockDial.DialCompatInfo>() {
                                                @Override
                                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.DialCompatInfo dialCompatInfo) {
                                                    Log.v(TAG, "customClockDialGetCompatInfo: customClockDialGetCompatInfo: " + dialCompatInfo);
                                                    if (dialCompatInfo == null) {
                                                        Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                                                        setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                        return;
                                                    }
                                                    // The full object carries platform code, custom
                                                    // support, background support from the status step,
                                                    // screen size and feature bytes.
                                                    setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode, true, status.supportChangeBackground, dialCompatInfo.lcdW, dialCompatInfo.lcdH, dialCompatInfo.feature));
                                                }

                                                @Override
                                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                                                    setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                }

                                                @Override
                                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                                                    setAndCallback(null);
                                                }
                                            });
                                }

                                private void customClockDialGetBackgroundCompatInfo(final FirmwareInfo firmwareInfo, CustomClockDial.Status status) {
                                    FunDo.with(KCTBluetoothHelper.this).customClockDialGetBackgroundCompatInfo()
                                            .on(conn)
                                            .callbackOnMainThread(false)
                                            .enqueue(new Callback<CustomClockDial.BackgroundCompatInfo>() {
                                                @Override
                                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.BackgroundCompatInfo dialCompatInfo) {
                                                    Log.v(TAG, "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: " + dialCompatInfo);
                                                    if (dialCompatInfo == null) {
                                                        Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: device invalid response");
                                                        setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                    } else {
                                                        // Background-only devices report custom support
                                                        // false, background support true and the screen
                                                        // size, with no feature bytes.
                                                        setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode, false, true, dialCompatInfo.lcdW, dialCompatInfo.lcdH));
                                                    }
                                                }

                                                @Override
                                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: onUnsupported");
                                                    setAndCallback(new CustomClockDialCompatInfo(firmwareInfo.platformCode));
                                                }

                                                @Override
                                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                    Log.w(TAG, "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                                                    setAndCallback(null);
                                                }
                                            });
                                }

                                // Stores the result (null clears it), then delivers it at once to
                                // every waiting consumer through callCallback.
                                private void setAndCallback(CustomClockDialCompatInfo compatInfo) {
                                    synchronized (KCTBluetoothHelper.this) {
                                        if (compatInfo == null) {
                                            mCustomClockDialCompatInfoWrap = null;
                                        } else {
                                            if (mCustomClockDialCompatInfoWrap == null) {
                                                mCustomClockDialCompatInfoWrap = new CustomClockDialCompatInfo[1];
                                            }
                                            mCustomClockDialCompatInfoWrap[0] = compatInfo;
                                        }
                                    }
                                    callCallback.run();
                                }
                            });
                    return;
                }
            }

            callCallback.run();
        }
    }

    /**
     * Reads the device's current dial id and whether its background can change. Unsupported
     * devices, missing links and failures give a default status, and the callback runs on the main
     * handler.
     */
    @Deprecated
    void customClockDialGetStatus(final Consumer<CustomClockDialStatus> callback) {
        final CustomClockDialStatus[] statusInfo = new CustomClockDialStatus[]{null};
        final HandlerBase handler = mMainHandler;

        final Runnable callCallback = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    if (statusInfo[0] == null) {
                        statusInfo[0] = new CustomClockDialStatus();
                    }
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(statusInfo[0]);
                        }
                    });
                }
            }
        };

        synchronized (this) {
            if (mLeDevice == null) {
                Log.w(TAG, "customClockDialGetStatus: not connect any device");
            } else if (mLeDevice.getDeviceType() != 1) {
                Log.w(TAG, "customClockDialGetStatus: this device not supported this operation");
            } else if (state != 3 || mBleConn == null) {
                Log.w(TAG, "customClockDialGetStatus: not yet connected");
            } else {
                final Conn conn = mBleConn;
                FunDo.with(this).customClockDialGetStatus()
                        .on(conn)
                        .callbackOnMainThread(false)
                        .enqueue(new Callback<CustomClockDial.Status>() {
                            @Override
                            public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.Status dialCompatInfo) {
                                Log.v(TAG, "customClockDialGetStatus: customClockDialGetStatus: " + dialCompatInfo);
                                if (dialCompatInfo == null) {
                                    Log.w(TAG, "customClockDialGetStatus: customClockDialGetStatus: device invalid response");
                                } else if (!dialCompatInfo.supportCustom) {
                                    Log.i(TAG, "customClockDialGetStatus: customClockDialGetStatus: device not supportCustom");
                                } else {
                                    boolean supportChangeBackground = dialCompatInfo.supportChangeBackground;
                                    int dialId = dialCompatInfo.currentDialId;
                                    // Ids below 65536 never report background support. The id is
                                    // returned without bit 31. Example: 0x80010002 is reported as
                                    // 65538 (0x00010002) with background support kept.
                                    if (dialId < 65536) {
                                        supportChangeBackground = false;
                                    }
                                    statusInfo[0] = new CustomClockDialStatus(dialId & 0x7FFFFFFF, supportChangeBackground);
                                }
                                callCallback.run();
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                Log.w(TAG, "customClockDialGetStatus: customClockDialGetStatus: onUnsupported");
                                callCallback.run();
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                Log.w(TAG, "customClockDialGetStatus: customClockDialGetStatus: onFailure: " + Utils.getThrowableMessage(throwable));
                                callCallback.run();
                            }
                        });
                return;
            }
            callCallback.run();
        }
    }

    /**
     * Pushes dial data and bitmaps over the current BLE link of a type-1 device; the controller
     * returned comes from the Conn, and the app credentials go with it.
     */
    @Deprecated
    synchronized ClockDialPushController customClockDialPushDial(Integer dialId, InputStream dialData, boolean isDialDataCompressed, Bitmap previewBitmap, Bitmap iconBitmap, boolean isOriginalSize, boolean isDial0, ClockDialPushCallback callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "pushClockDial: not connect any device");
            throw new IOException("not connect any device");
        } else if (mWorkingLeDevice.getDeviceType() != 1) {
            Log.w(TAG, "pushClockDial: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3 || mBleConn == null) {
            Log.w(TAG, "pushClockDial: not yet connected");
            throw new IOException("not yet connected");
        } else {
            return mBleConn.pushClockDial(dialId, dialData, isDialDataCompressed, previewBitmap, iconBitmap, isOriginalSize, isDial0, callback, true, mAppKey, mAppSecret);
        }
    }

    /**
     * Switches the device to a dial. Ids above 65535 are first matched to the device's stored id
     * list by their low 31 bits, so bit 31 is restored as the device has it. The result reaches
     * the callback on the reply thread.
     */
    @Deprecated
    synchronized void customClockDialSwitchTo(final int dialId, final Consumer<Boolean> callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): not connect any device");
            throw new IOException("not connect any device");
        } else if (mWorkingLeDevice.getDeviceType() != 1) {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3 || mBleConn == null) {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): not yet connected");
            throw new IOException("not yet connected");
        } else {
            final Consumer<Integer> switchTo = new Consumer<Integer>() {
                @Override
                public void accept(final Integer realDialId) {
                    // mBleConn is read when the request is sent, not when the method was called.
                    FunDo.with(this).customClockDialSwitchTo(realDialId)
                            .on(mBleConn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<Integer>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer state) {
                                    Log.v(TAG, "customClockDialSwitchTo(" + realDialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialSwitchTo: " + state);
                                    // Only a reply state of 1 counts as success; null or any other
                                    // value reports false.
                                    if (state != null && state == 1) {
                                        if (callback != null) {
                                            callback.accept(true);
                                        }
                                    } else if (callback != null) {
                                        callback.accept(false);
                                    }
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "customClockDialSwitchTo(" + dialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialSwitchTo: onUnsupported");
                                    if (callback != null) {
                                        callback.accept(false);
                                    }
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "customClockDialSwitchTo(" + dialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialSwitchTo: onFailure: " + Utils.getThrowableMessage(throwable));
                                    if (callback != null) {
                                        callback.accept(false);
                                    }
                                }
                            });
                }
            };
            // Example: dialId 65538 matches a device entry 0x80010002, which is sent as is. With
            // no match, no list or a failed list request, 65538 is sent without bit 31.
            if (dialId > 65535) {
                FunDo.with(this).customClockDialGetDialIdList()
                        .on(mBleConn)
                        .callbackOnMainThread(false)
                        .enqueue(new Callback<CustomClockDial.DialIdList>() {
                            @Override
                            public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.DialIdList idList) {
                                if (idList != null) {
                                    int[] ids = idList.custom;
                                    for (int id : ids) {
                                        if ((id & 0x7FFFFFFF) == (dialId & 0x7FFFFFFF)) {
                                            switchTo.accept(id);
                                            return;
                                        }
                                    }
                                }
                                switchTo.accept(dialId & 0x7FFFFFFF);
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                switchTo.accept(dialId & 0x7FFFFFFF);
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                switchTo.accept(dialId & 0x7FFFFFFF);
                            }
                        });
                return;
            }
            // Ids of 65535 or less are sent as given without a list lookup.
            switchTo.accept(dialId);
        }
    }

    /**
     * Deletes a dial using the same id matching as customClockDialSwitchTo; only a reply of 1
     * counts as success.
     */
    @Deprecated
    synchronized void customClockDialDeleteDial(final int dialId, final Consumer<Boolean> callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): not connect any device");
            throw new IOException("not connect any device");
        } else if (mWorkingLeDevice.getDeviceType() != 1) {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3 || mBleConn == null) {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): not yet connected");
            throw new IOException("not yet connected");
        } else {
            final Consumer<Integer> delete = new Consumer<Integer>() {
                @Override
                public void accept(final Integer realDialId) {
                    FunDo.with(this).customClockDialDeleteDial(realDialId)
                            .on(mBleConn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<Integer>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer back) {
                                    Log.v(TAG, "customClockDialDeleteDial(" + realDialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialDeleteBackground: " + back);
                                    if (back != null && back == 1) {
                                        if (callback != null) {
                                            callback.accept(true);
                                        }
                                    } else if (callback != null) {
                                        callback.accept(false);
                                    }
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "customClockDialDeleteDial(" + realDialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialDeleteBackground: onUnsupported");
                                    if (callback != null) {
                                        callback.accept(false);
                                    }
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "customClockDialDeleteDial(" + realDialId + "(" + (realDialId & 0x7FFFFFFF) + ")): customClockDialDeleteBackground: onFailure: " + Utils.getThrowableMessage(throwable));
                                    if (callback != null) {
                                        callback.accept(false);
                                    }
                                }
                            });
                }
            };
            // Example: dialId 65538 matches a device entry 0x80010002, which is deleted as is. If
            // nothing matches, 65538 is sent without bit 31.
            if (dialId > 65535) {
                FunDo.with(this).customClockDialGetDialIdList()
                        .on(mBleConn)
                        .callbackOnMainThread(false)
                        .enqueue(new Callback<CustomClockDial.DialIdList>() {
                            @Override
                            public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.DialIdList idList) {
                                if (idList != null) {
                                    int[] ids = idList.custom;
                                    for (int id : ids) {
                                        if ((id & 0x7FFFFFFF) == (dialId & 0x7FFFFFFF)) {
                                            delete.accept(id);
                                            return;
                                        }
                                    }
                                }
                                delete.accept(dialId & 0x7FFFFFFF);
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                delete.accept(dialId & 0x7FFFFFFF);
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                delete.accept(dialId & 0x7FFFFFFF);
                            }
                        });
                return;
            }
            delete.accept(dialId);
        }
    }

    /**
     * Asks a type-1 device to delete its dial background; a reply of 1 gives true, anything else
     * false.
     */
    @Deprecated
    synchronized void customClockDialDeleteBackground(final Consumer<Boolean> callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "deleteDialBackground: not connect any device");
            throw new IOException("not connect any device");
        } else if (mWorkingLeDevice.getDeviceType() != 1) {
            Log.w(TAG, "deleteDialBackground: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3 || mBleConn == null) {
            Log.w(TAG, "deleteDialBackground: not yet connected");
            throw new IOException("not yet connected");
        } else {
            FunDo.with(this).customClockDialDeleteBackground()
                    .on(mBleConn)
                    .callbackOnMainThread(false)
                    .enqueue(new Callback<Integer>() {
                        @Override
                        public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer back) {
                            Log.v(TAG, "deleteDialBackground: customClockDialDeleteBackground: onDone: " + back);
                            if (back != null && back == 1) {
                                if (callback != null) {
                                    callback.accept(true);
                                }
                            } else if (callback != null) {
                                callback.accept(false);
                            }
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                            Log.w(TAG, "deleteDialBackground: customClockDialDeleteBackground: onUnsupported");
                            if (callback != null) {
                                callback.accept(false);
                            }
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                            Log.w(TAG, "deleteDialBackground: customClockDialDeleteBackground: onFailure: " + Utils.getThrowableMessage(throwable));
                            if (callback != null) {
                                callback.accept(false);
                            }
                        }
                    });
        }
    }

    /**
     * Blocking network call that lists downloadable dials for the given compat info. It needs both
     * app credentials, throws when the reply is empty or the JSON is malformed, and returns an
     * empty list when the reply has no data array.
     */
    @Deprecated
    List<CustomClockDialItem> customClockDialDownloadDialItemList(CustomClockDialCompatInfo compatInfo) throws Exception {
        if (TextUtils.isEmpty(mAppKey)) {
            Log.e(TAG, "downloadDialItemList: no appKey)");
            throw new IllegalStateException("No appKey. Please init with appKey and appSecret");
        } else if (TextUtils.isEmpty(mAppSecret)) {
            Log.e(TAG, "downloadDialItemList: no appSecret)");
            throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
        } else {
            String featureString = compatInfo.featureString();
            // The adaptive number and feature string from the compat info select dials that fit
            // the device, and the last argument is passed as given.
            String urlString = ApiUrl.getInstance(context).getClockDialItemListUrl(mAppKey, mAppSecret, compatInfo.adaptiveNumber, featureString, "Cw==");
            String data = HTTPUtil.sendGet(urlString);
            if (TextUtils.isEmpty(data)) {
                throw new Exception("no data response");
            }
            try {
                List<CustomClockDialItem> dialItemList = new ArrayList<>();
                JSONArray jsonArray = JsonUtils.uniApiRspData2JSONArray(data);
                if (jsonArray == null) {
                    return dialItemList;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dialItem = jsonArray.getJSONObject(i);
                    int id = dialItem.getInt("dialPanelId");
                    String name = dialItem.getString("name");
                    String featureString2 = dialItem.getString("dialFeaturesRaw");
                    int lcdW = dialItem.getInt("width");
                    int lcdH = dialItem.getInt("height");
                    long fileSize = dialItem.getLong("dialSize");
                    // The server's screenType flag is inverted: false means a round screen.
                    boolean isRoundScreen = !dialItem.getBoolean("screenType");
                    boolean supportChangeBackground = dialItem.getBoolean("supportSwitchBg");
                    boolean supportMultiBackground = dialItem.getBoolean("supportMultiBackground");
                    dialItemList.add(new CustomClockDialItem(id, name, featureString2, lcdW, lcdH, fileSize, isRoundScreen, supportChangeBackground, supportMultiBackground));
                }
                return dialItemList;
            } catch (JSONException e) {
                throw new Exception("invalid response from server");
            }
        }
    }

    /**
     * Blocking download of a watch face file to localFile; the request URL is built from both
     * credentials, the file type and the given URL.
     */
    void watchFaceDownloadFile(int type, File localFile, String url) throws Exception {
        if (TextUtils.isEmpty(mAppKey)) {
            Log.e(TAG, "watchFaceDownloadFile: no appKey)");
            throw new IllegalStateException("No appKey. Please init with appKey and appSecret");
        } else if (TextUtils.isEmpty(mAppSecret)) {
            Log.e(TAG, "watchFaceDownloadFile: no appSecret)");
            throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
        } else {
            String sign = ApiUrl.getInstance(context).getClockDialItemDownloadUrl(mAppKey, mAppSecret, type, url);
            HTTPUtil.downloadToFile(sign, localFile);
        }
    }

    /**
     * Reads device and link under the lock and calls back outside it, so callbacks can send
     * commands without holding the lock. On MTK links the conn argument is null.
     */
    private void ensureDeviceConnected(EnsureDeviceConnectedCallback callback) {
        BluetoothLeDevice leDevice;
        Conn conn;
        boolean isConnected;
        synchronized (this) {
            leDevice = mWorkingLeDevice;
            // Only state 3 counts as connected; a device that is connecting or authenticating is
            // reported as disconnected.
            isConnected = leDevice != null && state == 3;
            conn = isConnected ? mBleConn : null;
        }
        if (isConnected) {
            callback.onIsConnected(leDevice, conn);
        } else {
            callback.onIsDisconnected(leDevice);
        }
    }

    /**
     * Gets WatchFaceCompatInfo for BLE type-1 or MTK devices and caches it in
     * mWatchFaceCompatInfo. When a cached value exists the callback gets it at once and again
     * after the fresh query, so it may run twice.
     */
    void watchFaceGetCompatInfo(final Consumer<WatchFaceCompatInfo> callback) {
        final HandlerBase handler = mMainHandler;
        final Consumer<WatchFaceCompatInfo> end = new Consumer<WatchFaceCompatInfo>() {
            @Override
            public void accept(final WatchFaceCompatInfo value) {
                // The WatchFaceCompatInfo class object is the lock for mWatchFaceCompatInfo,
                // shared with watchFaceMaxBackgroundNumber.
                synchronized (WatchFaceCompatInfo.class) {
                    mWatchFaceCompatInfo = value;
                }
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(value);
                        }
                    });
                }
            }
        };

        ensureDeviceConnected(new EnsureDeviceConnectedCallback() {
            @Override
            public void onIsConnected(BluetoothLeDevice leDevice, final Conn conn) {
                WatchFaceCompatInfo compatInfo;
                synchronized (WatchFaceCompatInfo.class) {
                    compatInfo = mWatchFaceCompatInfo;
                }
                if (compatInfo != null) {
                    end.accept(compatInfo);
                }

                // Type-1 devices run firmware info, then dial compat info; a platform code of -1
                // marks a result with no data from the device.
                if (leDevice.getDeviceType() == 1) {
                    if (conn == null) {
                        onIsDisconnected(leDevice);
                    } else {
                        FunDo.with(this).getFirmwareInfo()
                                .on(conn)
                                .callbackOnMainThread(false)
                                .enqueue(new Callback<FirmwareInfo>() {
                                    @Override
                                    public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, final FirmwareInfo firmwareInfo) {
                                        Log.v(TAG, "watchFaceGetCompatInfo: getFirmwareInfo: " + firmwareInfo);
                                        if (firmwareInfo == null) {
                                            Log.w(TAG, "watchFaceGetCompatInfo: getFirmwareInfo: device invalid response");
                                            end.accept(new WatchFaceCompatInfo(-1));
                                            return;
                                        }
                                        customClockDialGetCompatInfo(firmwareInfo);
                                    }

                                    @Override
                                    public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                        Log.w(TAG, "watchFaceGetCompatInfo: getFirmwareInfo: onUnsupported");
                                        end.accept(new WatchFaceCompatInfo(-1));
                                    }

                                    @Override
                                    public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                        Log.w(TAG, "watchFaceGetCompatInfo: getFirmwareInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                                        end.accept(new WatchFaceCompatInfo(-1));
                                    }

                                    private void customClockDialGetCompatInfo(final FirmwareInfo firmwareInfo) {
                                        FunDo.with(KCTBluetoothHelper.this).customClockDialGetCompatInfo()
                                                .on(conn)
                                                .callbackOnMainThread(false)
                                                .enqueue(new Callback<CustomClockDial.DialCompatInfo>() {
                                                    @Override
                                                    public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, CustomClockDial.DialCompatInfo dialCompatInfo) {
                                                        Log.v(TAG, "watchFaceGetCompatInfo: customClockDialGetCompatInfo: " + dialCompatInfo);
                                                        if (dialCompatInfo == null) {
                                                            Log.w(TAG, "watchFaceGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                                                            // A parse failure still keeps the known platform
                                                            // code, unlike transport failures, which give -1.
                                                            end.accept(new WatchFaceCompatInfo(firmwareInfo.platformCode));
                                                            return;
                                                        }
                                                        // The final flag tells whether the space in the
                                                        // feature bytes is the remaining space rather than
                                                        // the total.
                                                        end.accept(new WatchFaceCompatInfo(firmwareInfo.platformCode, true, dialCompatInfo.lcdW, dialCompatInfo.lcdH, null, dialCompatInfo.feature, dialCompatInfo.theSpaceInFeatureIsRemainingNotTotal));
                                                    }

                                                    @Override
                                                    public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                        Log.w(TAG, "watchFaceGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                                                        end.accept(new WatchFaceCompatInfo(firmwareInfo.platformCode));
                                                    }

                                                    @Override
                                                    public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                        Log.w(TAG, "watchFaceGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + Utils.getThrowableMessage(throwable));
                                                        end.accept(new WatchFaceCompatInfo(-1));
                                                    }
                                                });
                                    }
                                });
                    }
                } else if (leDevice.isMtkCategory()) {
                    // MTK devices get compat info from EXCDController, and its value is cached
                    // like the BLE result.
                    EXCDController.getInstance(mtkExcdInterface)
                            .getWatchFaceCompatInfo(new Consumer<WatchFaceCompatInfo>() {
                                @Override
                                public void accept(WatchFaceCompatInfo value) {
                                    end.accept(value);
                                }
                            });
                } else {
                    Log.w(TAG, "watchFaceGetCompatInfo: this device not supported this operation");
                    end.accept(new WatchFaceCompatInfo(-1));
                }
            }

            @Override
            public void onIsDisconnected(BluetoothLeDevice leDevice) {
                if (leDevice == null) {
                    Log.w(TAG, "watchFaceGetCompatInfo: not connect any device");
                } else {
                    Log.w(TAG, "watchFaceGetCompatInfo: not yet connected");
                }
                // The default -1 result also replaces any cached value, so a later
                // watchFaceMaxBackgroundNumber without an explicit info falls back to 1.
                end.accept(new WatchFaceCompatInfo(-1));
            }
        });
    }

    /**
     * Reports the current watch face. Type-1 devices reuse customClockDialGetStatus; MTK and other
     * devices get an empty WatchFaceStatus on the main handler.
     */
    void watchFaceGetStatus(final Consumer<WatchFaceStatus> callback) {
        final HandlerBase handler = mMainHandler;
        final Consumer<WatchFaceStatus> end = new Consumer<WatchFaceStatus>() {
            @Override
            public void accept(final WatchFaceStatus value) {
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(value);
                        }
                    });
                }
            }
        };

        ensureDeviceConnected(new EnsureDeviceConnectedCallback() {
            @Override
            public void onIsConnected(BluetoothLeDevice leDevice, Conn conn) {
                if (leDevice.getDeviceType() == 1) {
                    // The inner callback already runs on the main handler, so the converted status
                    // is passed straight through.
                    KCTBluetoothHelper.this.customClockDialGetStatus(new Consumer<CustomClockDialStatus>() {
                        @Override
                        public void accept(CustomClockDialStatus value) {
                            if (callback != null) {
                                callback.accept(new WatchFaceStatus(value.dialId, value.supportChangeBackground));
                            }
                        }
                    });
                } else if (leDevice.isMtkCategory()) {
                    end.accept(new WatchFaceStatus());
                } else {
                    Log.w(TAG, "watchFaceGetStatus: this device not supported this operation");
                    end.accept(new WatchFaceStatus());
                }
            }

            @Override
            public void onIsDisconnected(BluetoothLeDevice leDevice) {
                if (leDevice == null) {
                    Log.w(TAG, "watchFaceGetCompatInfo: not connect any device");
                } else {
                    Log.w(TAG, "watchFaceGetCompatInfo: not yet connected");
                }
                end.accept(new WatchFaceStatus());
            }
        });
    }

    /**
     * Pushes a watch face: type-1 devices through the BLE Conn, MTK devices through
     * EXCDController. Other devices throw UnsupportedOperationException, and missing links throw
     * IOException.
     */
    synchronized WatchFacePushController watchFacePush(Integer faceId, InputStream dialData, boolean isDialDataCompressed, Bitmap[] pngsArray, Bitmap iconPng, boolean isOriginalSize, boolean isDial0, WatchFacePushCallback callback) throws Exception {
        if (mWorkingLeDevice == null) {
            Log.w(TAG, "watchFacePush: not connect any device");
            throw new IOException("not connect any device");
        }
        if (mWorkingLeDevice.getDeviceType() == 1) {
            if (state != 3 || mBleConn == null) {
                Log.w(TAG, "pushClockDial: not yet connected");
                throw new IOException("not yet connected");
            }
            return mBleConn.pushWatchFace(faceId, dialData, isDialDataCompressed, pngsArray, iconPng, isOriginalSize, isDial0, callback, true, mAppKey, mAppSecret);
        } else if (!mWorkingLeDevice.isMtkCategory()) {
            Log.w(TAG, "watchFacePush: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (state != 3) {
            Log.w(TAG, "watchFacePush: not yet connected");
            throw new IOException("not yet connected");
        } else {
            return EXCDController.getInstance(mtkExcdInterface)
                    .pushWatchFace(faceId, dialData, isDialDataCompressed, pngsArray, iconPng, callback, true, mAppKey, mAppSecret);
        }
    }

    /**
     * Switches to the face in slot faceRoom of the device's custom id list and reports the result
     * on the main handler; only type-1 devices with a BLE link are supported.
     */
    void watchFaceSwitchTo(final int faceRoom, final Consumer<Boolean> callback) {
        final HandlerBase handler = mMainHandler;
        final Consumer<Boolean> end = new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean value) {
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(value);
                        }
                    });
                }
            }
        };

        ensureDeviceConnected(new EnsureDeviceConnectedCallback() {
            @Override
            public void onIsConnected(BluetoothLeDevice leDevice, Conn conn) {
                if (leDevice.getDeviceType() == 1 && conn != null) {
                    FunDo.with(this).customClockDialGetDialIdList()
                            .on(conn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<CustomClockDial.DialIdList>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, final CustomClockDial.DialIdList idList) {
                                    Log.v(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onDone: " + idList);
                                    // A missing list or a slot past its end gives false without
                                    // sending a switch.
                                    if (idList == null || idList.custom == null || idList.custom.length <= faceRoom) {
                                        end.accept(false);
                                        return;
                                    }
                                    final int faceId = idList.custom[faceRoom];
                                    // An id of 0 marks an empty slot, so there is nothing to
                                    // switch to.
                                    if (faceId == 0) {
                                        end.accept(false);
                                        return;
                                    }
                                    FunDo.with(this).customClockDialSwitchTo(faceId)
                                            .on(conn)
                                            .callbackOnMainThread(false)
                                            .enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer state) {
                                                    Log.v(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialSwitchTo(" + faceId + "): " + state);
                                                    if (state != null && state == 1) {
                                                        end.accept(true);
                                                        return;
                                                    }
                                                    end.accept(false);
                                                }

                                                @Override
                                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                    Log.w(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialSwitchTo(" + faceId + "): onUnsupported");
                                                    end.accept(false);
                                                }

                                                @Override
                                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                    Log.w(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialSwitchTo(" + faceId + "): onFailure: " + Utils.getThrowableMessage(throwable));
                                                    end.accept(false);
                                                }
                                            });
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onUnsupported");
                                    end.accept(false);
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "watchFaceSwitchTo(" + faceRoom + "): customClockDialGetDialIdList: onFailure: " + Utils.getThrowableMessage(throwable));
                                    end.accept(false);
                                }
                            });
                    return;
                }
                end.accept(false);
            }

            @Override
            public void onIsDisconnected(BluetoothLeDevice leDevice) {
                if (leDevice == null) {
                    Log.w(TAG, "watchFaceSwitchTo: not connect any device");
                } else {
                    Log.w(TAG, "watchFaceSwitchTo: not yet connected");
                }
                end.accept(false);
            }
        });
    }

    /**
     * Deletes the face in slot faceRoom of the custom id list and reports the result on the main
     * handler; only type-1 devices with a BLE link are supported.
     */
    void watchFaceDelete(final int faceRoom, final Consumer<Boolean> callback) {
        final HandlerBase handler = mMainHandler;
        final Consumer<Boolean> end = new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean value) {
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(value);
                        }
                    });
                }
            }
        };

        ensureDeviceConnected(new EnsureDeviceConnectedCallback() {
            @Override
            public void onIsConnected(BluetoothLeDevice leDevice, Conn conn) {
                if (leDevice.getDeviceType() == 1 && conn != null) {
                    FunDo.with(this).customClockDialGetDialIdList()
                            .on(conn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<CustomClockDial.DialIdList>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, final CustomClockDial.DialIdList idList) {
                                    Log.v(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onDone: " + idList);
                                    if (idList == null || idList.custom == null || idList.custom.length <= faceRoom) {
                                        end.accept(false);
                                        return;
                                    }
                                    final int faceId;
                                    // Example: custom ids [5, 0, 9, 0] with faceRoom -1 pick 9,
                                    // the last non-zero entry.
                                    if (faceRoom < 0) {
                                        // a negative room selects the last used one
                                        int tem = 0;
                                        for (int id : idList.custom) {
                                            if (id != 0) {
                                                tem = id;
                                            }
                                        }
                                        faceId = tem;
                                    } else {
                                        faceId = idList.custom[faceRoom];
                                    }
                                    // An empty slot counts as already deleted and reports true
                                    // without a request.
                                    if (faceId == 0) {
                                        end.accept(true);
                                        return;
                                    }
                                    FunDo.with(this).customClockDialDeleteDial(faceId)
                                            .on(conn)
                                            .callbackOnMainThread(false)
                                            .enqueue(new Callback<Integer>() {
                                                @Override
                                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer state) {
                                                    Log.v(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialDeleteDial(" + faceId + "): " + state);
                                                    if (state != null && state == 1) {
                                                        end.accept(true);
                                                        return;
                                                    }
                                                    end.accept(false);
                                                }

                                                @Override
                                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                                    Log.w(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialDeleteDial(" + faceId + "): onUnsupported");
                                                    end.accept(false);
                                                }

                                                @Override
                                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                                    Log.w(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onDone: customClockDialDeleteDial(" + faceId + "): onFailure: " + Utils.getThrowableMessage(throwable));
                                                    end.accept(false);
                                                }
                                            });
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onUnsupported");
                                    end.accept(false);
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "watchFaceDelete(" + faceRoom + "): customClockDialGetDialIdList: onFailure: " + Utils.getThrowableMessage(throwable));
                                    end.accept(false);
                                }
                            });
                    return;
                }
                end.accept(false);
            }

            @Override
            public void onIsDisconnected(BluetoothLeDevice leDevice) {
                if (leDevice == null) {
                    Log.w(TAG, "watchFaceDeleteBackground: not connect any device");
                } else {
                    Log.w(TAG, "watchFaceDeleteBackground: not yet connected");
                }
                end.accept(false);
            }
        });
    }

    /**
     * Deletes the dial background. Non-type-1 devices report true without a request; type-1
     * devices report the device's answer on the main handler.
     */
    void watchFaceDeleteBackground(final Consumer<Boolean> callback) {
        final HandlerBase handler = mMainHandler;
        final Consumer<Boolean> end = new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean value) {
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(value);
                        }
                    });
                }
            }
        };

        ensureDeviceConnected(new EnsureDeviceConnectedCallback() {
            @Override
            public void onIsConnected(BluetoothLeDevice leDevice, Conn conn) {
                if (leDevice.getDeviceType() != 1) {
                    end.accept(true);
                } else if (conn == null) {
                    end.accept(false);
                } else {
                    FunDo.with(this).customClockDialDeleteBackground()
                            .on(conn)
                            .callbackOnMainThread(false)
                            .enqueue(new Callback<Integer>() {
                                @Override
                                public void onDone(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts, Integer state) {
                                    Log.v(TAG, "watchFaceDeleteBackground: customClockDialDeleteBackground: onDone: " + state);
                                    if (state != null && state == 1) {
                                        end.accept(true);
                                        return;
                                    }
                                    end.accept(false);
                                }

                                @Override
                                public void onUnsupported(BluetoothLeDevice ble, Conn conn, Cmd cmd, List<Pkt> respPkts) {
                                    Log.w(TAG, "watchFaceDeleteBackground: customClockDialDeleteBackground: onUnsupported");
                                    end.accept(false);
                                }

                                @Override
                                public void onFailure(BluetoothLeDevice ble, Conn conn, Cmd cmd, Throwable throwable) {
                                    Log.w(TAG, "watchFaceDeleteBackground: customClockDialDeleteBackground: onFailure: " + Utils.getThrowableMessage(throwable));
                                    end.accept(false);
                                }
                            });
                }
            }

            @Override
            public void onIsDisconnected(BluetoothLeDevice leDevice) {
                if (leDevice == null) {
                    Log.w(TAG, "watchFaceDeleteBackground: not connect any device");
                } else {
                    Log.w(TAG, "watchFaceDeleteBackground: not yet connected");
                }
                end.accept(false);
            }
        });
    }

    /**
     * Estimates how many backgrounds fit. It returns 0 when the face has no background support or
     * is larger than the capacity, uses formula 14/15 or 23 from feature byte 10, and otherwise
     * returns 1.
     */
    int watchFaceMaxBackgroundNumber(WatchFaceCompatInfo watchFaceCompatInfo, WatchFaceItem watchFaceItem) {
        if (!watchFaceItem.supportChangeBackground) return 0;

        WatchFaceCompatInfo compatInfo = watchFaceCompatInfo;
        // Without an explicit info, the value cached by watchFaceGetCompatInfo is used.
        if (compatInfo == null) {
            synchronized (WatchFaceCompatInfo.class) {
                compatInfo = mWatchFaceCompatInfo;
            }
        }

        if (compatInfo != null && compatInfo.feature != null && compatInfo.feature.length >= 15) {
            // Capacity is the big-endian 32-bit value at feature bytes 11 to 14, so at least 15
            // feature bytes are needed.
            long capacity = Endian.Big.toUint32(compatInfo.feature, 11);

            long single = watchFaceItem.fileSize;
            if (single > capacity) return 0;

            int bgfsc = compatInfo.feature[10] & 0xFF;
            if (bgfsc == 14 || bgfsc == 15) {
                // Each extra background costs w*h*2+8 bytes. Example: capacity 1 000 000, face 200
                // 000, 240x240 screen: 800 000 / 115 208 = 6, plus 1 gives 7.
                return (int) (1 + (capacity - single) / (compatInfo.screenW * compatInfo.screenH * 2L + 8L));
            }
            if (bgfsc == 23) {
                // Example: capacity 1 000 000, face 200 000, 240x240: (240+23)*240+1117 = 64 237;
                // 800 000 / 64 237 = 12, minus 1 gives 11. A count below 1 falls back to 1.
                int count = (int) ((capacity - single) / ((compatInfo.screenW + 19 + 4) * compatInfo.screenH + 1105 + 12) - 1L);
                if (count >= 1) {
                    return count;
                }
            }
        }

        return 1;
    }

    /**
     * Packs medicine reminders into one flash block (type 8) and pushes it. Layout: index header,
     * time point entries, per-time weekday tables, medicine lists, then the shared string pool.
     */
    PushFlashDataController medicineRemindPush(final PushFlashDataCallback callback, MedicineRemindItem[] remindItems) throws Exception {
        Calendar calendar = Calendar.getInstance();

        List<Integer/*hhmm*/> timepointsList = new ArrayList<>();
        List<String> medicineStringsList = new ArrayList<>();
        // Maps each hhmm time point to a seven-slot array of medicine lists indexed by weekday,
        // bit 0 of the repeat mask being slot 0.
        Map<Integer/*hhmm*/, ArrayList<String>[]/*Sun~Sat*/> timepointsMap = new HashMap<>();

        for (MedicineRemindItem remindItem : remindItems) {
            // Items with no medicine, no time or no weekday in the low 7 repeat bits are skipped.
            if (remindItem.medicine == null || remindItem.medicine.isEmpty() || remindItem.timePoint == null || (remindItem.getRepeat() & 0b01111111) == 0) {
                continue;
            }
            // 避免重复
            if (!medicineStringsList.contains(remindItem.medicine)) {
                medicineStringsList.add(remindItem.medicine);
            }
            calendar.setTime(remindItem.timePoint);
            // The time point packs hour and minute into 16 bits. Example: 08:30 gives (8 << 8) |
            // 30 = 0x081E.
            int timepoint = (calendar.get(Calendar.HOUR_OF_DAY) << 8) | calendar.get(Calendar.MINUTE);
            // 避免重复
            if (!timepointsList.contains(timepoint)) {
                timepointsList.add(timepoint);
            }
            ArrayList<String>[] timepointMedicineStringsList = timepointsMap.get(timepoint);
            if (timepointMedicineStringsList == null) {
                // A raw array is used because Java cannot create a generic array of
                // ArrayList<String>.
                timepointMedicineStringsList = new ArrayList[7/*日~六*/];
                timepointsMap.put(timepoint, timepointMedicineStringsList);
            }
            for (int weekday = 0; weekday < 7; ++weekday) {
                if ((remindItem.getRepeat() & (1 << weekday)) != 0) {
                    ArrayList<String> weekdayMedicineStringsList = timepointMedicineStringsList[weekday];
                    if (weekdayMedicineStringsList == null) {
                        weekdayMedicineStringsList = new ArrayList<>();
                        timepointMedicineStringsList[weekday] = weekdayMedicineStringsList;
                    }
                    // 避免重复
                    if (!weekdayMedicineStringsList.contains(remindItem.medicine)) {
                        weekdayMedicineStringsList.add(remindItem.medicine);
                    }
                }
            }
        }

        byte[] allBytes;

        // Two zero bytes (version 0, no time points) replace the reminder block on the device with
        // an empty one.
        if (timepointsList.isEmpty()) {
            // 清空所有提醒
            allBytes = new byte[]{0, 0};
        } else {
            // Sorting strings and time points makes the bytes the same for the same set of
            // reminders, whatever order they came in.
            Collections.sort(medicineStringsList);
            Map<String, Integer> stringsOffsetMap = new HashMap<>();
            ByteArrayOutputStream stringsData = new ByteArrayOutputStream();
            for (String medicineString : medicineStringsList) {
                stringsOffsetMap.put(medicineString, stringsData.size());
                byte[] bytes = medicineString.getBytes("UTF-8");
                // Each pool entry is a 2-byte little-endian length followed by the UTF-8 bytes,
                // and the map records where each entry starts in the pool.
                stringsData.write(bytes.length & 0xFF);
                stringsData.write((bytes.length >> 8) & 0xFF);
                stringsData.write(bytes);
            }

            Collections.sort(timepointsList);
            final int indexHeaderRelSize = 2; // version + timepointCount
            final int indexItemRelSize = 2/*hhmm*/ + 4/*weekday table offset*/;
            final int weekdayTableRelSize = 7 * 4; // one offset per weekday
            // Example with 2 time points: entries end at 2 + 6*2 = 14, weekday tables take 28*2 =
            // 56 bytes, so the index is 70 bytes and the first list starts at 70.
            final int weekdayTablesOrigin = indexHeaderRelSize + indexItemRelSize * timepointsList.size();
            final int indexSize = weekdayTablesOrigin + weekdayTableRelSize * timepointsList.size();
            int currentDataOffset = indexSize; // 当前 data 起始位置
            byte[] indexData = new byte[indexSize];
            indexData[0] = 0x00; // version
            // The time point count is stored in a single byte.
            indexData[1] = (byte) (timepointsList.size() & 0xFF); // timepointCount
            ByteArrayOutputStream blockData = new ByteArrayOutputStream();
            Map<Integer, Integer> itemsPatchMap = new HashMap<>();
            for (int i = 0; i < timepointsList.size(); ++i) {
                int timepoint = timepointsList.get(i);
                int indexItemOff = indexHeaderRelSize + i * indexItemRelSize;
                // The time is written big-endian (hour, then minute), while the offsets are
                // little-endian.
                indexData[indexItemOff] = (byte) ((timepoint >> 8) & 0xFF);
                indexData[indexItemOff + 1] = (byte) (timepoint & 0xFF);
                // Each entry points to its own weekday table, 28 bytes after the previous one.
                Endian.Little.putUint32(indexData, indexItemOff + 2, weekdayTablesOrigin + i * weekdayTableRelSize);

                ArrayList<String>[] timepointMedicineStringsList = timepointsMap.get(timepoint);
                for (int weekday = 0; weekday < 7; ++weekday) {
                    ArrayList<String> weekdayMedicineStringsList = timepointMedicineStringsList[weekday];
                    boolean hasMedicine = weekdayMedicineStringsList != null && !weekdayMedicineStringsList.isEmpty();
                    // A weekday with no medicine gets offset 0; others point to a list that starts
                    // at currentDataOffset, counted from the start of the whole block.
                    Endian.Little.putUint32(indexData, weekdayTablesOrigin + (i * 7 + weekday) * 4, hasMedicine ? currentDataOffset : 0);

                    if (!hasMedicine) continue;

                    // A list is a 1-byte count followed by a 4-byte string offset for each
                    // medicine, so currentDataOffset advances 1 + 4n.
                    blockData.write(weekdayMedicineStringsList.size() & 0xFF);
                    ++currentDataOffset;
                    for (String medicineString : weekdayMedicineStringsList) {
                        Integer stringsOffset = stringsOffsetMap.get(medicineString);
                        // The string offset cannot be written yet because the pool's start depends
                        // on the total list size, so this placeholder's position is recorded for
                        // later.
                        itemsPatchMap.put(blockData.size(), stringsOffset); // 后面要修补的
                        blockData.write(0);
                        blockData.write(0);
                        blockData.write(0);
                        blockData.write(0);

                        currentDataOffset += 4;
                    }
                }
            }

            byte[] blockDataBytes = blockData.toByteArray();
            final int stringsDataOrigin = indexSize + blockDataBytes.length;
            // patch blockDataBytes
            for (Map.Entry<Integer, Integer> entry : itemsPatchMap.entrySet()) {
                // Each placeholder gets the string's pool offset plus the pool's absolute start.
                // Example: index 70 + lists 11 = 81, so the pool entry at 0 is written as 81.
                Endian.Little.putUint32(blockDataBytes, entry.getKey(), entry.getValue() + stringsDataOrigin);
            }

            ByteArrayOutputStream allData = new ByteArrayOutputStream(indexSize + blockData.size() + stringsData.size());
            allData.write(indexData);
            allData.write(blockDataBytes);
            allData.write(stringsData.toByteArray());
            allBytes = allData.toByteArray();
        }

        // Flash type 8, block type 1, offset 0, without integrity checking, on the current BLE
        // link.
        return pushFlashData(8, 1, new ByteArrayInputStream(allBytes), false, 0L, null, null, callback);
    }

    /**
     * The contacts are packed by FavoriteContact.pack and pushed as flash type 5, block type 1,
     * with the same checks as pushFlashData.
     */
    PushFlashDataController favoriteContactsPush(PushFlashDataCallback callback, FavoriteContact[] favoriteContacts) throws Exception {
        byte[] blockData = FavoriteContact.pack(favoriteContacts);

        return pushFlashData(5, 1, new ByteArrayInputStream(blockData), false, 0L, null, null, callback);
    }

    /**
     * Sends one notification to the watch: MTK links use NotificationController; BLE type-1 links
     * build a RemindPkt in the long format (0x67) or the short format (0x60). The callback runs on
     * the other handler.
     */
    void sendNotification(Integer type, String packageName, String title, String content, final Consumer<Boolean> callback) {
        // A notification needs a type or a package name to pick its category; with neither it is
        // dropped and no callback runs.
        if (type == null && packageName == null) {
            Log.w(TAG, "sendNotification: type and packageName both null");
            return;
        }

        final HandlerBase handler = mOtherHandler;

        boolean ok;
        Conn conn;
        boolean supportLongMessagePush;
        synchronized (this) {
            if (mWorkingLeDevice == null) {
                Log.w(TAG, "sendNotification: not connect any device");
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(false);
                        }
                    });
                }
                return;
            } else if (mWorkingLeDevice.isKctLeCategory()) {
                if (state == 3 && mBleConn != null) {
                    ok = true;
                    conn = mBleConn;
                    // The long-message flag is read while the lock is held, so it matches the link
                    // that is used.
                    supportLongMessagePush = supportLongMessagePush();
                } else {
                    ok = false;
                    conn = null;
                    supportLongMessagePush = false;
                }
            } else if (mWorkingLeDevice.isMtkCategory()) {
                ok = state == 3;
                conn = null;
                supportLongMessagePush = false;
            } else {
                Log.w(TAG, "sendNotification: this device not supported this operation");
                if (callback != null) {
                    handler.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(false);
                        }
                    });
                }
                return;
            }
        }
        if (!ok) {
            Log.w(TAG, "sendNotification: not yet connected");
            if (callback != null) {
                handler.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(false);
                    }
                });
            }
            return;
        }
        if (conn == null) {
            NotificationData notificationData = new NotificationData();
            notificationData.setTextList(new String[]{title, content});
            notificationData.setPackageName(packageName);
            notificationData.setTickerText(content);
            notificationData.setGroupKey("");
            // The MTK app id is the given type, or else the package name's hashCode, written as a
            // decimal string.
            String appId = (type != null ? type : packageName.hashCode()) + "";
            notificationData.setAppID(appId);
            notificationData.setTag("");
            notificationData.setWhen(System.currentTimeMillis());
            notificationData.setMsgId(121);
            notificationData.setActionsList(null);
            // The MTK path gives no result, so the callback is never called on this path.
            NotificationController.getInstance(context).sendNotfications(notificationData);
        } else if (conn.getLeDevice().getDeviceType() == 1) {
            if (type == null) {
                type = NotificationUtils.packageNameToType(packageName);
            }
            // A package with no known type is sent as type 10 so it still shows on the watch.
            if (type == -1) {
                type = 10;
                Log.i(TAG, "sendNotification: " + packageName + " not match only type, use other type: " + type);
            }
            FunDoPkt.Builder pktBuilder;
            if (supportLongMessagePush) {
                byte[] packageLabel = new byte[0];
                byte[] titleBytes = new byte[0];
                byte[] contentBytes = new byte[0];
                try {
                    packageLabel = (packageName == null ? "" : packageName).getBytes("UTF-8");
                    title = title == null ? "" : title;
                    // Example: a 150-character title becomes its first 99 characters plus '…', 100
                    // in all.
                    if (title.length() > 100) {
                        Log.i(TAG, "sendNotification: title length " + title.length() + " --> 100");
                        title = title.substring(0, 99) + '…';
                    }
                    titleBytes = title.getBytes("UTF-8");
                    content = content == null ? "" : content;
                    // The full payload must stay within 1023 bytes. Example: a 20-byte package and
                    // a 30-byte title leave (1023-20-1)-30-1 = 971 bytes for content.
                    int contentMaxBytes = (1023 - packageLabel.length - 1) - titleBytes.length - 1;
                    contentBytes = content.getBytes("UTF-8");
                    String cut = content;
                    // Trims by characters until the UTF-8 bytes fit. Example: 12 bytes over
                    // removes (12+5)/6+1 = 3 characters and adds the 3-byte '…'; if still too
                    // long, the next pass trims the result again, ellipsis included.
                    while (contentBytes.length > contentMaxBytes) {
                        // '…' in utf8 is 0xe2 0x80 0xa6
                        cut = cut.substring(0, cut.length() - ((contentBytes.length - contentMaxBytes) + 5) / 6 - 1) + '…';
                        contentBytes = cut.getBytes("UTF-8");
                    }
                    // The reference check is true only when the loop replaced the string, that is
                    // when trimming happened; the logged length leaves out the ellipsis.
                    if (cut != content) {
                        Log.i(TAG, "sendNotification: content length " + content.length() + " --> " + (cut.length() - 1));
                    }
                } catch (UnsupportedEncodingException e) {
                }
                // type, packageName, 0, title, 0, content
                byte[] data = new byte[1/*type*/ + packageLabel.length + 1/*0*/ + titleBytes.length + 1/*0*/ + contentBytes.length];
                // Fields are type, package, 0, title, 0, content; the separator bytes are the
                // zeros a new array already holds.
                data[0] = type.byteValue();
                System.arraycopy(packageLabel, 0, data, 1, packageLabel.length);
                System.arraycopy(titleBytes, 0, data, 1 + packageLabel.length + 1, titleBytes.length);
                System.arraycopy(contentBytes, 0, data, 1 + packageLabel.length + 1 + titleBytes.length + 1, contentBytes.length);
                pktBuilder = RemindPkt.newBuilder().setKey(0x67).setValue(data);
            } else {
                String message;
                if (!TextUtils.isEmpty(title)) {
                    // The short format joins title and content into one message, "title: content".
                    message = title + ": " + (content == null ? "" : content);
                } else {
                    message = content == null ? "" : content;
                }
                // Example: a 190-byte packet allows (190-13-1)/2 = 88 characters, so a longer
                // message becomes 87 characters plus '…'.
                int maxSupportMessageBytes = (conn.getSupportedPktLength() - 13 - 1) / 2;
                // '…' in utf8 is 0xe2 0x80 0xa6
                message = (message.length() > maxSupportMessageBytes) ? (message.substring(0, maxSupportMessageBytes - 1) + '…') : message;
                byte[] contentData = com.obvelio.fundo.Utils.encodeDeviceSupportString(message);
                byte[] data = new byte[1/*type*/ + contentData.length];
                data[0] = type.byteValue();
                System.arraycopy(contentData, 0, data, 1, contentData.length);
                pktBuilder = RemindPkt.newBuilder().setKey(0x60).setValue(data);
            }
            // Splitting into several packets is allowed only in the long format, which can pass
            // one packet's length.
            exec(conn, new Cmd.Builder(pktBuilder)
                    .waitResponse(true)
                    .maxRetry(0)
                    .allowSplitLongPkt(supportLongMessagePush)
                    .callbackOnMainThread(false)
                    .callback(new Cmd.Callback() {
                        @Override
                        public void onDone(Conn conn, Cmd cmd, List<Pkt> responsePktList) {
                            Log.v(TAG, "sendNotification: ble: onDone");
                            if (callback != null) {
                                handler.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.accept(true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Conn conn, Cmd cmd, Throwable throwable) {
                            Log.v(TAG, "sendNotification: ble: onFailure: " + Utils.getThrowableMessage(throwable));
                            if (callback != null) {
                                handler.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.accept(false);
                                    }
                                });
                            }
                        }
                    }));
        }
    }

    synchronized int getConnectState() {
        return this.state;
    }

    /**
     * Returns the last device passed to connect, even after disconnect.
     */
    synchronized BluetoothLeDevice getConnectLeDevice() {
        return this.mSavedLeDevice;
    }

    /**
     * Holds at most one device: the working device while state is 3.
     */
    synchronized List<BluetoothLeDevice> getConnectedLeDevices() {
        List<BluetoothLeDevice> leDeviceList;
        if (state == 3 && mWorkingLeDevice != null) {
            leDeviceList = new ArrayList<>(1);
            leDeviceList.add(mWorkingLeDevice);
        } else {
            leDeviceList = new ArrayList<>(0);
        }
        return leDeviceList;
    }

    /**
     * True when the last connected BLE device was found in DFU mode, or when the current Conn to
     * that same device reports DFU mode; MTK devices are never in DFU mode.
     */
    boolean isDfuMode() {
        BluetoothLeDevice savedLeDevice;
        Conn conn;
        synchronized (this) {
            savedLeDevice = this.mSavedLeDevice;
            conn = this.mBleConn;
        }
        if (savedLeDevice != null) {
            if (savedLeDevice.isMtkCategory()) {
                return false;
            }
            if (savedLeDevice.isDfuMode()) {
                return true;
            }
            if (conn != null && conn.getDevice().equals(savedLeDevice.getDevice())) {
                return conn.isDfuMode();
            }
        }
        return false;
    }

    /**
     * Calls are held back by 250 ms, and each one cancels the opposite pending task, so quick
     * on/off calls leave only the last request in effect.
     */
    void scanDevice(boolean enable) {
        Log.d(TAG, "scanDevice(scan=" + enable + ")");
        synchronized (mScanCallback) {
            if (enable) {
                leScanStarted = true;
                mMainHandler.cancel(stopScanTask);
                mMainHandler.executeDelayed(startScanTask, 250L); // 确保上次已经完成了扫描
            } else {
                leScanStarted = false;
                // The stop time is recorded only if a scanner is running, so connectLe does not
                // wait when no scan was active.
                if (mBluetoothLeScannerCompat != null) {
                    mStopScanTimeMillis = SystemClock.elapsedRealtime();
                }
                mMainHandler.cancel(startScanTask);
                mMainHandler.executeDelayed(stopScanTask, 250L); // 确保上次已经开始扫描
            }
        }
    }

    /**
     * Scan results go to the other handler before listeners are picked, so the scanner's thread
     * does not run listener code.
     */
    private void onScanDevice(final BluetoothLeDevice leDevice) {
        mOtherHandler.execute(new Runnable() {
            @Override
            public void run() {
                callIConnectListenerOnScanDevice(leDevice);
            }
        });
    }

    /**
     * Starts a separate scan that reports to the caller's ScanCallback through a converting
     * delegate. Registering the same callback twice throws IllegalArgumentException; the internal
     * scanDevice scan is not affected.
     */
    boolean startScan(List<ScanFilter> scanFilters, ScanSettings scanSettings, com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        synchronized (mScanCallbackDelegateMap) {
            ScanCallbackDelegate scanCallbackDelegate = mScanCallbackDelegateMap.get(scanCallback);
            if (scanCallbackDelegate != null) {
                throw new IllegalArgumentException("scanner already started with given scanCallback");
            }
            scanCallbackDelegate = new ScanCallbackDelegate(scanCallback);
            // The delegate goes into the map only after startScan returns, so a start that throws
            // leaves nothing registered.
            BluetoothLeScannerCompat.getScanner().startScan(scanFilters, scanSettings, scanCallbackDelegate);
            Log.v(TAG, "startScan(" + scanMode2Str(scanSettings == null ? 0 : scanSettings.getScanMode()) + ", scanCallback=" + scanCallback + ")");
            mScanCallbackDelegateMap.put(scanCallback, scanCallbackDelegate);
            return true;
        }
    }

    /**
     * Same as the three-argument form with the filters derived from initMode.
     */
    boolean startScan(ScanSettings scanSettings, com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        List<ScanFilter> scanFilters = BluetoothLeDeviceUtils.getScanFilterList(initMode);
        return startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Stops the scan for this callback; a callback that never started is only logged.
     */
    void stopScan(com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        synchronized (mScanCallbackDelegateMap) {
            ScanCallbackDelegate scanCallbackDelegate = mScanCallbackDelegateMap.remove(scanCallback);
            if (scanCallbackDelegate == null) {
                Log.d(TAG, "given scanCallback not started scan yet");
            } else {
                Log.v(TAG, "stopScan(scanCallback=" + scanCallback + ")");
                BluetoothLeScannerCompat.getScanner().stopScan(scanCallbackDelegate);
            }
        }
    }

    /**
     * Adds a listener once. The first listener also registers a receiver for adapter state
     * changes, which is removed when the last listener leaves.
     */
    void registerListener(IConnectListener iConnectListener) {
        synchronized (this.mIConnectListenerList) {
            if (!this.mIConnectListenerList.contains(iConnectListener)) {
                this.mIConnectListenerList.add(iConnectListener);
            }
            if (!this.mIConnectListenerList.isEmpty() && this.mKCTBroadcastReceive == null) {
                this.mKCTBroadcastReceive = new KCTBroadcastReceive(this.context, this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                this.context.registerReceiver(this.mKCTBroadcastReceive, filter);
            }
        }
    }

    void unregisterListener(IConnectListener iConnectListener) {
        synchronized (this.mIConnectListenerList) {
            this.mIConnectListenerList.remove(iConnectListener);
            if (this.mIConnectListenerList.isEmpty() && this.mKCTBroadcastReceive != null) {
                this.context.unregisterReceiver(this.mKCTBroadcastReceive);
                this.mKCTBroadcastReceive = null;
            }
        }
    }

    /**
     * Posts onConnectState to each listener on the other handler when initMode has bit
     * 0x400000000L, and on the main handler otherwise.
     */
    private void callIConnectListenerOnConnectState(final int gattStatus, final int state) {
        Log.d(TAG, "onConnectState(" + gattStatus + ", " + state + ")");
        List<IConnectListener> iConnectListener;
        synchronized (this.mIConnectListenerList) {
            // Listeners are copied under the lock, so registration can change during dispatch
            // without affecting this round.
            iConnectListener = new ArrayList<>(this.mIConnectListenerList);
        }
        HandlerBase handler = (initMode & 0x400000000L) != 0 ? mOtherHandler : mMainHandler;
        for (final IConnectListener listener : iConnectListener) {
            handler.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectState(gattStatus, state);
                }
            });
        }
    }

    private void callIConnectListenerOnConnectDevice(final BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "onConnectDevice(" + bluetoothDevice + ")");
        List<IConnectListener> iConnectListener;
        synchronized (this.mIConnectListenerList) {
            iConnectListener = new ArrayList<>(this.mIConnectListenerList);
        }
        HandlerBase handler = (initMode & 0x400000000L) != 0 ? mOtherHandler : mMainHandler;
        for (final IConnectListener listener : iConnectListener) {
            handler.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectDevice(bluetoothDevice);
                }
            });
        }
    }

    private void callIConnectListenerOnScanDevice(final BluetoothLeDevice bluetoothLeDevice) {
        List<IConnectListener> iConnectListener;
        synchronized (this.mIConnectListenerList) {
            iConnectListener = new ArrayList<>(this.mIConnectListenerList);
        }
        HandlerBase handler = (initMode & 0x400000000L) != 0 ? mOtherHandler : mMainHandler;
        for (final IConnectListener listener : iConnectListener) {
            handler.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onScanDevice(bluetoothLeDevice);
                }
            });
        }
    }

    private void callIConnectListenerOnCommand_d2a(final byte[] bytes) {
        List<IConnectListener> iConnectListener;
        synchronized (this.mIConnectListenerList) {
            iConnectListener = new ArrayList<>(this.mIConnectListenerList);
        }
        // Device data goes to the other handler when either bit of 0x600000000L is set, one more
        // bit than the connection events check.
        HandlerBase handler = (initMode & 0x600000000L) != 0 ? mOtherHandler : mMainHandler;
        for (final IConnectListener listener : iConnectListener) {
            handler.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onCommand_d2a(bytes);
                }
            });
        }
    }

    /**
     * Posts each packet's bytes to every listener in packet order; all posts go to one handler, so
     * each listener sees the packets in sequence.
     */
    private void callIConnectListenerOnCommand_d2a(final List<FunDoPkt> funDoPkts) {
        List<IConnectListener> iConnectListener;
        synchronized (this.mIConnectListenerList) {
            iConnectListener = new ArrayList<>(this.mIConnectListenerList);
        }
        HandlerBase handler = (initMode & 0x600000000L) != 0 ? mOtherHandler : mMainHandler;
        for (FunDoPkt pkt : funDoPkts) {
            final byte[] bytes = pkt.getBytes();
            for (final IConnectListener listener : iConnectListener) {
                handler.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCommand_d2a(bytes);
                    }
                });
            }
        }
    }

    /**
     * Cancel and reschedule makes repeated requests collapse into one run 200 ms after the last
     * call.
     */
    private void mtkSwitchMode() {
        mOtherHandler.cancel(mtkSwitchModeRunnable);
        mOtherHandler.executeDelayed(mtkSwitchModeRunnable, 200L);
    }

    /**
     * Scheduled at 250 ms so it follows the mode switch queued at 200 ms on the same handler.
     */
    private void mtkSetRemoteDevice() {
        mOtherHandler.cancel(mtkSetRemoteDeviceRunnable);
        mOtherHandler.executeDelayed(mtkSetRemoteDeviceRunnable, 250L);
    }

    /**
     * Scheduled at 300 ms so the connect runs after the mode switch and remote-device steps.
     */
    private void mtkDoConnect() {
        mOtherHandler.cancel(mtkDoConnectRunnable);
        mOtherHandler.executeDelayed(mtkDoConnectRunnable, 300L);
    }

    /**
     * Disconnects the manager only when it is initialised and has a remote device. An error is
     * logged and swallowed, and EXCDController is told in every case.
     */
    private synchronized void mtkDoDisconnect() {
        if (isWearableManagerInit && WearableManager.getInstance().getRemoteDevice() != null) {
            Log.i(TAG, "WearableManager.getInstance().disconnect()");
            try {
                WearableManager.getInstance().disconnect();
            } catch (Throwable e) {
                Log.w(TAG, "WearableManager.getInstance().disconnect(): " + e, e);
            }
            EXCDController.getInstance(mtkExcdInterface).onDisconnected();
        }
    }

    private void mtkCmdSend(byte[] data) {
        mtkCmdSend(new MtkCmd(data));
    }

    /**
     * Commands without a listener get mDefaultMtkCmdCallback on the other handler, so replies
     * still reach listeners.
     */
    private void mtkCmdSend(MtkCmd cmd) {
        if (cmd.getListener() == null) {
            cmd.setCallbackOnMainThread(false);
            cmd.setListener(mDefaultMtkCmdCallback);
        }
        EXCDController.getInstance(mtkExcdInterface).postCmd(cmd);
    }

    /**
     * Stores the new state and tells listeners only when it changed, so a repeated state gives no
     * second callback.
     */
    public synchronized void setConnectionState(int status, int state) {
        boolean update;
        if (this.state != state) {
            this.state = state;
            update = true;
        } else {
            update = false;
        }
        if (update) {
            callIConnectListenerOnConnectState(status, state);
        }
    }

    /**
     * Returns 0 until connect has been given a device.
     */
    synchronized int getDeviceType() {
        return this.mSavedLeDevice == null ? 0 : this.mSavedLeDevice.getDeviceType();
    }

    /**
     * Blocking request for the firmware version of a DFU command number. Parse errors are printed
     * and give an empty string; network errors pass to the caller.
     */
    @Deprecated
    String checkDFU_upgrade(int command) throws Exception {
        String version = "";
        String data = HTTPUtil.sendGet(ApiUrl.getInstance(this.context).getDFUCommand() + command);
        try {
            if (!TextUtils.isEmpty(data)) {
                version = new JSONObject(data).getString(ApiUrl.getInstance(this.context).getDFUVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns "" when the server gives no reply or no data URL; otherwise the file is downloaded
     * and HTTPUtil.downFileForBK's string result is returned.
     */
    @Deprecated
    public String getDFU_dataForBK(int command) throws Exception {
        String data = HTTPUtil.sendGet(ApiUrl.getInstance(this.context).getDFUCommand() + command);
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        String dataUrl = new JSONObject(data).getString(ApiUrl.getInstance(this.context).getDFUData());
        if (TextUtils.isEmpty(dataUrl)) {
            return "";
        }
        return HTTPUtil.downFileForBK(this.context, dataUrl);
    }

    /**
     * Returns null when the server gives no reply or no data URL; otherwise the downloaded bytes
     * are returned.
     */
    @Deprecated
    public byte[] getDFU_data(int command) throws Exception {
        String data = HTTPUtil.sendGet(ApiUrl.getInstance(this.context).getDFUCommand() + command);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String dataUrl = new JSONObject(data).getString(ApiUrl.getInstance(this.context).getDFUData());
        if (TextUtils.isEmpty(dataUrl)) {
            return null;
        }
        return HTTPUtil.downFile(dataUrl);
    }

    /**
     * Blocking lookup of a newer firmware for a platform code. An empty reply or no data gives a
     * FirmwareVersion with only the inputs; a failed reply carries "code (desc)" in the fourth
     * argument.
     */
    public FirmwareVersion getNewestFirmwareVersion(int platformCode, String currentVersion) throws Exception {
        String url = ApiUrl.getInstance(this.context).getFirmwareVersionUrl(mAppKey, mAppSecret, platformCode, currentVersion);
        String data = HTTPUtil.sendGet(url);
        if (TextUtils.isEmpty(data)) return new FirmwareVersion(platformCode, currentVersion, null, null, null, null, null, null);
        JSONObject json = new JSONObject(data);
        if (!json.getBoolean("success")) {
            String error = json.get("code") + " (" + json.get("desc") + ")";
            return new FirmwareVersion(platformCode, currentVersion, null, error, null, null, null, null);
        }
        JSONObject jsonObject = null;
        // A missing or JSON-null data field means no newer firmware.
        if (json.has("data") && !json.isNull("data")) jsonObject = json.getJSONObject("data");
        if (jsonObject == null) return new FirmwareVersion(platformCode, currentVersion, null, null, null, null, null, null);
        String firmwareVersion = jsonObject.optString("name", null);
        String firmwareFileUrl = jsonObject.optString("file", null);
        Long firmwareFileSize = JsonUtils.optLong(jsonObject, "fileSize", null);
        String firmwareVersionChangeLog = jsonObject.optString("context", null);
        Long timestamp = JsonUtils.optLong(jsonObject, "updateTime", null);
        Date firmwareVersionPublishDate = null;
        // updateTime is taken as milliseconds since the epoch.
        if (timestamp != null) firmwareVersionPublishDate = new Date(timestamp);
        Integer remindLevel = JsonUtils.optInteger(jsonObject, "remindLevel", null);
        return new FirmwareVersion(platformCode, currentVersion, firmwareVersion, firmwareVersionChangeLog, firmwareVersionPublishDate, remindLevel, firmwareFileSize, firmwareFileUrl);
    }

    /**
     * Downloads the firmware zip to a fixed FunDoSDK/FW.zip in the external cache directory,
     * replacing any earlier download, and returns that file; returns null when the version has no
     * file URL.
     */
    public File downloadFirmware(FirmwareVersion firmwareVersion) throws Exception {
        if (TextUtils.isEmpty(firmwareVersion.firmwareFileUrl)) return null;
        String url = ApiUrl.getInstance(context).getFirmwareDownloadUrl(mAppKey, mAppSecret, firmwareVersion.firmwareFileUrl);
        File dst = new File(context.getExternalCacheDir(), "FunDoSDK/FW.zip");
        HTTPUtil.downloadToFile(url, dst);
        return dst;
    }

    byte[] getFlash_data() throws Exception {
        return HTTPUtil.downFile(ApiUrl.getInstance(this.context).getFlashData());
    }

    synchronized int getGPSChipType() {
        return this.mGPSChipType;
    }

    /**
     * Blocking download of A-GNSS data for a GPS chip type. Type 0 gives null, type 3 uses the raw
     * socket path, and other types fetch a data URL from the API and then download it.
     */
    byte[] getAGPS_data(final int chipType, Location location) throws Exception {
        if (chipType == 0) {
            return null;
        }
        if (chipType == 3) {
            return getAGPS_data_techtotop(location);
        }
        String appKey = mAppKey;
        String appSecret = mAppSecret;
        // Without an app key, the class's own legacy key pair is used; an app key without a secret
        // throws.
        if (TextUtils.isEmpty(appKey)) {
            appKey = APPKEY_LEGACY;
            appSecret = APPSECRET_LEGACY;
        } else if (TextUtils.isEmpty(appSecret)) {
            Log.e(TAG, "getAGPS_data: no appSecret)");
            throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
        }
        String url = ApiUrl.getInstance(context).getAGPSDataUrl(appKey, appSecret, chipType);
        String data = HTTPUtil.sendGet(url);
        if (TextUtils.isEmpty(data)) {
            throw new Exception("no AGPS data found");
        }
        String dataUrl;
        try {
            // The reply must carry a non-empty URL in its data field; otherwise an Exception is
            // thrown.
            dataUrl = JsonUtils.uniApiRspData2String(data);
            if (TextUtils.isEmpty(dataUrl)) {
                throw new Exception("there is no AGPS data");
            }
        } catch (JSONException e) {
            throw new Exception("server error");
        }
        return HTTPUtil.downFile(dataUrl);
    }

    /**
     * Fetches A-GNSS data over a plain socket from a fixed host on port 9999. Returns all bytes
     * read, including text headers, or null on any error.
     */
    byte[] getAGPS_data_techtotop(Location location) {
        String command;
        // A latitude or longitude within 1e-6 of zero counts as no position, and only the bare
        // line ending is sent.
        if (location == null || Math.abs(location.getLatitude()) <= 1e-6 || Math.abs(location.getLongitude()) <= 1e-6) {
            command = "\r\n";
        } else {
            // at most 3 decimal places
            command = String.format(Locale.ENGLISH, "mode=gps&ast_pos=%.3f,%.3f\r\n", (((int) (location.getLongitude() * 1000)) / 1000d), (((int) (location.getLatitude() * 1000)) / 1000d));
        }
        try (Socket socket = new Socket("agnss.techtotop.com", 9999)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(8 * 1024);
            try (OutputStream outputStream = socket.getOutputStream()) {
                try (BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream())) {
                    outputStream.write(command.getBytes("UTF-8"));

                    long totalSize = -1;
                    long readSize = 0;
                    StringBuilder line = new StringBuilder();
                    int b;
                    // Reads one byte at a time until the stream ends or the announced length is
                    // reached, keeping every byte in os.
                    while ((b = inputStream.read()) != -1) {
                        os.write(b);

                        if (line != null) {
                            if (b == '\n') {
                                int i = line.indexOf("Data Length:");
                                if (i >= 0) {
                                    String dataLength = line.substring(i + "Data Length:".length());
                                    try {
                                        // "Data Length:" is 12 characters, so "Data Length:100"
                                        // means 112 more bytes. A number that fails to parse
                                        // leaves totalSize at -1, and the read runs until the
                                        // stream ends.
                                        totalSize = Long.parseLong(dataLength) + "Data Length:".length();
                                    } catch (Throwable e) {
                                        // no-op
                                    }
                                    // Setting line to null stops header parsing once the length
                                    // line is found.
                                    line = null;
                                } else {
                                    line.setLength(0);
                                }
                            } else {
                                line.append((char) b);
                            }
                        }
                        // readSize counts only bytes after the length line, because the left side
                        // of the test is false until totalSize is set.
                        if (totalSize > 0 && ++readSize >= totalSize) {
                            break;
                        }
                    }
                    return os.toByteArray();
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "getAGPS_data: download GPSChipType=3: doanload A-GNSS data failed: " + e, e);
        }
        return null;
    }

    synchronized int getWeatherSupportType() {
        return this.weatherSupportType;
    }

    /**
     * Null (not yet reported) counts as false.
     */
    synchronized boolean supportLongMessagePush() {
        return this.supportLongMessagePush != null && this.supportLongMessagePush;
    }

    /**
     * Null (not yet reported) counts as version 0, the 5-byte alarm layout in cmdPktCompatConv.
     */
    synchronized int getAlarmClockVersion() {
        return this.alarmClockVersion != null ? this.alarmClockVersion : 0;
    }

    int[] getEcgData(int s_idx) {
        return ApiUrl.getInstance(this.context).getData0(s_idx);
    }

    int[] getEcgData(int s_idx, int data_id) {
        return ApiUrl.getInstance(this.context).getData1(s_idx, data_id);
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address,
     * which passes to the caller.
     */
    KCTDFUServiceController upgrade_DFU(Uri zipUri, File file, String deviceAddress, boolean foregroundService) throws IllegalArgumentException {
        BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(deviceAddress);
        return upgrade_DFU(zipUri, file, device, foregroundService);
    }

    KCTDFUServiceController upgrade_DFU(Uri zipUri, File file, BluetoothDevice device, boolean foregroundService) {
        return upgrade_DFU(zipUri, file, device.getAddress(), device.getName(), foregroundService);
    }

    /**
     * Starts the DFU service with the zip given as a URI or a file path; setKeepBond(false) does
     * not keep the bond after the update.
     */
    private KCTDFUServiceController upgrade_DFU(Uri zipUri, File file, String deviceAddress, String deviceName, boolean foregroundService) {
        DfuServiceInitiator initiator = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForeground(foregroundService)
                .setZip(zipUri, file == null ? null : file.getAbsolutePath());
        return new KCTDFUServiceController(initiator.start(context, KCTDFUService.class));
    }

    /**
     * The progress listener is built with the first callback only; later calls reuse it and
     * register it again.
     */
    synchronized void registerDFUProgressListener(IDFUProgressCallback callback) {
        if (mDFUProgressListener == null) {
            mDFUProgressListener = new DFUProgressListener(callback);
        }
        DfuServiceListenerHelper.registerProgressListener(context, mDFUProgressListener);
    }

    /**
     * Unregisters and drops the listener, so the next register builds one with a new callback.
     */
    synchronized void unregisterDFUProgressListener() {
        if (mDFUProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(context, mDFUProgressListener);
            mDFUProgressListener = null;
        }
    }

    /**
     * Conn.MTU_MIN is used while no link exists.
     */
    int getMtu() {
        synchronized (this) {
            return mBleConn == null ? Conn.MTU_MIN : mBleConn.getAppLayerMtu();
        }
    }

    /**
     * 190 is used while no link exists; sendNotification's short format would then allow 88
     * characters.
     */
    int getSupportedPktLength() {
        synchronized (this) {
            return mBleConn == null ? 190 : mBleConn.getSupportedPktLength();
        }
    }

    boolean isPktLengthExchanged() {
        synchronized (this) {
            return mBleConn != null && mBleConn.isPktLengthExchanged();
        }
    }

    /**
     * Compresses one whole buffer using the method ApiUrl provides; the block stream form below
     * calls it per sub block.
     */
    byte[] cmprs1(byte[] bytes) throws Exception {
        return ApiUrl.getInstance(context).cmprs1(bytes);
    }

    byte[] dcmprs1(byte[] bytes, int capacity) throws Exception {
        return ApiUrl.getInstance(context).dcmprs1(bytes, capacity);
    }

    // each sub block: flag(1 byte, bit0 = compressed) + big endian length(3 bytes) + data
    void cmprs1(InputStream inputStream, OutputStream outputStream, final int capacity) throws Exception {
        // Splits the input into sub blocks of at most capacity bytes and writes each with a 4-byte
        // header. Example: 10 000 bytes at capacity 4096 usually give blocks of 4096, 4096 and
        // 1808, but a short read gives a smaller block.
        final int subBlockHeaderSize = 4;
        byte[] subBlockHeader = new byte[subBlockHeaderSize];
        byte[] subBlockBuf = new byte[capacity];
        int n;
        while ((n = inputStream.read(subBlockBuf)) > 0) {
            byte[] rawSubBlockData;
            // A full buffer is used directly; a short read is copied so the compressor sees
            // exactly n bytes.
            if (n == capacity) {
                rawSubBlockData = subBlockBuf;
            } else {
                rawSubBlockData = new byte[n];
                System.arraycopy(subBlockBuf, 0, rawSubBlockData, 0, n);
            }
            byte[] subBlockData = cmprs1(rawSubBlockData);
            // Data that does not shrink is stored raw with flag 0, so a block never grows beyond
            // its input plus the header.
            boolean isCompressed = subBlockData.length < rawSubBlockData.length;

            int flag = isCompressed ? 0x01 : 0;
            int dataLength = isCompressed ? subBlockData.length : rawSubBlockData.length;
            subBlockHeader[0] = (byte) (flag & 0xFF);
            // The 3-byte length limits a sub block to 16 777 215 bytes.
            Endian.Big.putUint24(subBlockHeader, 1, dataLength);

            outputStream.write(subBlockHeader);
            if (isCompressed) {
                outputStream.write(subBlockData);
            } else {
                outputStream.write(rawSubBlockData);
            }
        }
        outputStream.flush();
    }

    /**
     * Reverses the block stream: reads a header, reads the stated bytes, and expands flagged
     * blocks with capacity as the output limit. Each header and data block must come back from a
     * single read.
     */
    void dcmprs1(InputStream inputStream, OutputStream outputStream, final int capacity) throws Exception {
        final int subBlockHeaderSize = 4;
        byte[] subBlockHeader = new byte[subBlockHeaderSize];
        int n;
        while ((n = inputStream.read(subBlockHeader)) > 0) {
            // A short header read is treated as corrupt data, not as end of stream.
            if (n != subBlockHeaderSize) {
                throw new DataFormatException("invalid subblock header");
            }

            int dataLength = Endian.Big.toUint24(subBlockHeader, 1);
            byte[] subBlockData = new byte[dataLength];
            // The data length comes from the header, so a short read here means the stream was
            // cut.
            if (inputStream.read(subBlockData) != dataLength) {
                throw new DataFormatException("invalid subblock data");
            }
            boolean isCompressed = (subBlockHeader[0] & 0x01) != 0;
            if (isCompressed) {
                byte[] rawSubBlclackData = dcmprs1(subBlockData, capacity);
                outputStream.write(rawSubBlclackData);
            } else {
                outputStream.write(subBlockData);
            }
        }
        outputStream.flush();
    }

    /**
     * Unasked data without a packet is not forwarded; device events reach listeners only through
     * onEvent.
     */
    private void onData(Conn conn, byte[] extra_cmd) {
    }

    /**
     * Turns a scan mode into its name for logging; -1 to 2 match the platform's ScanSettings
     * values.
     */
    private String scanMode2Str(int scanMode) {
        switch (scanMode) {
        case -1:
            return "SCAN_MODE_OPPORTUNISTIC";
        case 0:
            return "SCAN_MODE_LOW_POWER";
        case 1:
            return "SCAN_MODE_BALANCED";
        case 2:
            return "SCAN_MODE_LOW_LATENCY";
        default:
            return "SCAN_MODE_unknown";
        }
    }

    @Deprecated
    void setDialog(boolean connect, IDialogCallback iDialogCallback) {
    }

    /**
     * Adapts scanner results for a caller ScanCallback: each result becomes a BluetoothLeDevice
     * with the helper's initMode, and results that do not convert are dropped.
     */
    private class ScanCallbackDelegate extends ScanCallback {
        private final com.valbelia.bluetooth.callback.ScanCallback scanCallback;

        ScanCallbackDelegate(com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
            this.scanCallback = scanCallback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothLeDevice leDevice = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, initMode);
            if (leDevice != null) {
                this.scanCallback.onScanResult(callbackType, leDevice);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            List<BluetoothLeDevice> leDevices = new ArrayList<>();
            for (ScanResult result : results) {
                BluetoothLeDevice bluetoothLeDevice = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, initMode);
                if (bluetoothLeDevice != null) {
                    leDevices.add(bluetoothLeDevice);
                }
            }
            // A batch with no convertible result is not forwarded, so the caller never gets an
            // empty list.
            if (!leDevices.isEmpty()) {
                this.scanCallback.onBatchScanResults(leDevices);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            this.scanCallback.onScanFailed(errorCode);
        }
    }

    /**
     * Result of ensureDeviceConnected: onIsConnected gets the device and BLE link (null for MTK);
     * onIsDisconnected gets the working device, or null when none is set.
     */
    private interface EnsureDeviceConnectedCallback {
        void onIsConnected(BluetoothLeDevice leDevice, Conn conn);

        void onIsDisconnected(BluetoothLeDevice leDevice);
    }
}
