/*
 * Runs one BLE link to a peripheral on top of BleManager. It connects, bonding first if needed,
 * finds a TX/RX characteristic pair and optionally runs an encryption handshake. It then executes
 * a priority queue of request commands one at a time. Outgoing data flows send(Cmd) → FunDoPkt
 * sub-packets → send(Pkt) → encrypted WriteChunks → write(), and each write confirmation in
 * onDataSent pulls the next chunk, sub-packet or command. Incoming notifications flow
 * onDataReceived → handshake tracker or decryption → packet parser → onFunDoPktReceive, which
 * matches replies to the working command or dispatches them as events. Mutable state is changed on
 * the supplied handler's looper, BLE requests are enqueued from the main looper, and tx, rx,
 * gattService, hwPlat and isDfuMode are also guarded by the instance monitor.
 */
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.OperationCanceledException;

import com.obvelio.android.ble.BleManager;
import com.obvelio.android.ble.ConnectRequest;
import com.obvelio.android.ble.callback.BeforeCallback;
import com.obvelio.android.ble.callback.DataReceivedCallback;
import com.obvelio.android.ble.callback.DataSentCallback;
import com.obvelio.android.ble.callback.FailCallback;
import com.obvelio.android.ble.callback.InvalidRequestCallback;
import com.obvelio.android.ble.callback.MtuCallback;
import com.obvelio.android.ble.error.GattError;
import com.obvelio.android.ble.observer.BondingObserver;
import com.obvelio.android.ble.observer.ConnectionObserver;
import com.obvelio.fundo.BluetoothLeDeviceUtils;
import com.obvelio.fundo.BluetoothLeDeviceUuid;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.obvelio.fundo.crypto.Cipher;
import com.obvelio.utils.BtCompat;
import com.valbelia.bluetooth.HandlerBase;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.FunDo.FlashDataPkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.HandshakePkt;
import com.valbelia.bluetooth.pkt.FunDo.LeSecurityConnPkt;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.BytesUtils;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.PairUtil;
import com.valbelia.bluetooth.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Conn extends BleManager implements com.obvelio.fundo.Conn {
    /**
     * Pair states handed to Callback.onPairState. They come from the bonding flow in
     * internalConnect and from the bond broadcast receiver.
     */
    public static final int PAIR_IN_PROGRESS    = -1;
    public static final int PAIR_PAIRING_REQUEST = -2;
    public static final int PAIR_SUCCESS        = -3;
    public static final int PAIR_FAILURE        = -4;

    /**
     * Smallest application-layer write size, the platform minimum LE MTU minus 3. setAppLayerMtu
     * clamps to it, and every new link resets _appLayerMtu to it.
     */
    public static final int MTU_MIN = BtCompat.leMinMtu() - 3;

    /**
     * MTU requested in initialize. The granted value is only logged. The application-layer write
     * size comes from the 0x01/0x15 packet instead.
     */
    public static final int MTU_MAX = 514;

    /**
     * Limits for the logical packet length. LEN_OF_PKT_DEF is the default and the floor for
     * _lenOfPkt when the peer reports a smaller value.
     */
    public static final int LEN_OF_PKT_MIN = 176;
    public static final int LEN_OF_PKT_DEF = 190;
    public static final int LEN_OF_PKT_MAX = 65535;

    private static final String TAG = "Conn";
    private static final String LE_TAG = "LE";

    // <-- callback and thread relative -->
    private final BluetoothLeDevice leDevice;
    /**
     * Main-looper handler. It is used for user callbacks and, through runOnBt, for enqueueing
     * every BLE request.
     */
    private final Handler mainHandler;
    /**
     * Supplied handler whose looper is the single thread that changes queue, handshake and state
     * fields. Every library callback hops onto it through runOnOther.
     */
    private final Handler otherHandler;
    private final Callback callback;

    /**
     * When true, a connect failure with status 133 while still connecting is retried once using
     * the other connectGatt variant.
     */
    private final boolean retryConnectOnGatt133Error;

    // <-- callback -->
    private final MtuCallback mMtuCallback = (device, mtu) -> runOnOther(() -> onMtuChanged(device, mtu));
    /**
     * Empty notifications are dropped here, so onDataReceived always gets at least one byte.
     */
    private final DataReceivedCallback mDataReceivedCallback = (device, data) -> runOnOther(() -> {
        byte[] value = data.getValue();
        if (value != null && value.length > 0) {
            onDataReceived(device, value);
        }
    });
    /**
     * Fires when a write request actually starts and restarts the working command's timer. Time a
     * write spends waiting in the library queue therefore does not count against the command.
     */
    private final BeforeCallback mWriteDataBeforeCallback = new BeforeCallback() {
        @Override
        public void onRequestStarted(BluetoothDevice device) {
            Conn.this.runOnOther(() -> startCmdTimer(mWorkingCmd));
        }
    };
    /**
     * Confirms each written chunk. onDataSent uses the confirmation to advance to the next chunk,
     * sub-packet or command.
     */
    private final DataSentCallback mWriteDataSentCallback = (device, data) -> runOnOther(() -> {
        byte[] value = data.getValue();
        if (value != null && value.length > 0) {
            onDataSent(device, value);
        }
    });
    /**
     * A failed write fails the working command with an IOException that carries the status.
     */
    private final FailCallback mWriteFailCallback = (device, status) -> runOnOther(() -> onDataSendFailed(device, status));
    /**
     * An invalid write request fails the working command the same way, passing -4 as its status.
     */
    private final InvalidRequestCallback mWriteInvalidRequestCallback = () -> runOnOther(() -> onDataSendFailed(getDevice(), -4));

    /**
     * Records which connectGatt variant the last doConnectLe used, so a 133 retry can switch to
     * the other.
     */
    private boolean mUseLegacyConnectGatt;
    /**
     * Set by the single 133 retry. It is cleared only when internalConnect starts a fresh GATT
     * connect, so there is at most one retry per connect().
     */
    private boolean mGatt133ErrorRetried;
    /**
     * Starts true, so observer events are ignored until connect() flips it. compareAndSet in
     * connect/disconnect makes a repeated call in the same direction do nothing.
     */
    private final AtomicBoolean mUserDisconnected = new AtomicBoolean(true);
    /**
     * Connection state reported to the user; it is only written on the other looper.
     */
    private State mState = State.DISCONNECTED;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * At most one delayed disconnect is pending. Its runnable acts only while it is still this
     * field, so clearing the field cancels it.
     */
    private DelayDisconnectRunnable mDelayDisconnectRunnable;
    private DelayCloseRunnable mDelayCloseRunnable;
    /**
     * Pushers are created lazily with double-checked locking and may be read from other threads,
     * hence volatile.
     */
    private volatile ClockDialPush mClockDialPush;
    private volatile WatchFacePusher mWatchFacePusher;
    private volatile PushFlashData mFlashDataPush;
    /**
     * Written by service discovery under the monitor. A null tx is the signal for "link down" in
     * send, write and the retry path.
     */
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    /**
     * Hardware platform from BluetoothLeDeviceUtils.determineHwPlat; -1 means not known.
     * onDeviceReady starts the handshake only for -1 or 0.
     */
    private int hwPlat = -1;

    // <-- send/receive -->
    private int _appLayerMtu = MTU_MIN;
    /**
     * Logical packet length reported by the peer in packet 0x01/0x15. While it is null,
     * getSupportedPktLength uses LEN_OF_PKT_DEF.
     */
    private Integer _lenOfPkt = null;
    /**
     * NONE before the handshake and HANDSHAKING while the request is on the wire. UNSUPPORTED,
     * SUCCESS and FAILURE all count as ended, after which events are dispatched and encryption may
     * apply.
     */
    private enum HandshakeStatus {NONE, HANDSHAKING, UNSUPPORTED, SUCCESS, FAILURE,}
    private HandshakeStatus handshakeStatus = HandshakeStatus.NONE;
    /**
     * Session cipher, non-null only after a successful handshake. It decides whether notifications
     * are decrypted and writes encrypted.
     */
    private Cipher mCipher;
    /**
     * Handshake tracker, set when the outgoing handshake request is seen in onDataSent and cleared
     * when the handshake ends. While it is set, all received data goes through it.
     */
    private Handshake handshake;

    // <-- executing cmd relative -->
    private final static AtomicLong cmdShipCounter = new AtomicLong();
    /**
     * The one command currently on the wire. The next one is taken from mCmdQueue only after this
     * one ends.
     */
    private Cmd mWorkingCmd;
    /**
     * Orders commands by descending priority, then by ascending ship counter, so equal priorities
     * run in posting order. Example: (priority 5, counter 9), (5, 3) and (7, 12) run in the order
     * 12, 3, 9.
     */
    private final Queue<Cmd> mCmdQueue = new PriorityQueue<>(8, new Comparator<Cmd>() {
        @Override
        public int compare(Cmd o1, Cmd o2) {
            int c = o2.getPriority() - o1.getPriority(); // higher priority first, then by ship counter
            if (c == 0) {
                if (o1.getShipCounter() > o2.getShipCounter()) {
                    c = 1;
                } else if (o1.getShipCounter() == o2.getShipCounter()) {
                    c = 0;
                } else {
                    c = -1;
                }
            }
            return c;
        }
    });
    /**
     * Sub-packets of the working command still waiting to be sent; send(Cmd) fills it and
     * onDataSent drains it.
     */
    private final Queue<Pkt> mWorkingCmdPktDataQueue = new LinkedList<>();
    /**
     * Write-sized chunks of the current packet still waiting to be written; send(Pkt) fills it and
     * onDataSent drains it.
     */
    private final Queue<WriteChunk> mWorkingCmdWriteChunkQueue = new LinkedList<>();
    /**
     * Chunk whose write confirmation is awaited. onDataSent compares contents to recognise it.
     */
    private WriteChunk mWriteChunk;
    /**
     * True while OS bonding runs. No new command starts, and failure handling stops early.
     */
    private boolean pause;

    // <-- pkt -->
    private final FunDoPkt.Parser mPktParser = new FunDoPkt.Parser();
    private BluetoothAdapter.LeScanCallback mDummyLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    /**
     * The constructor only wires observers; nothing connects until connect().
     */
    public Conn(Context context, BluetoothLeDevice device, Handler handler, Callback callback, boolean retryConnectOnGatt133Error) {
        super(context);
        this.leDevice = device;
        this.mainHandler = new HandlerBase<>(Looper.getMainLooper(), this);
        this.otherHandler = handler;
        this.callback = callback;
        this.retryConnectOnGatt133Error = retryConnectOnGatt133Error;

        // Each observer event is logged on the calling thread and replayed on the other looper.
        // Connecting, connected, ready and bonding events are dropped while mUserDisconnected is
        // true, so they cannot undo a disconnect request. Failure and disconnect events always
        // pass.
        setConnectionObserver(new ConnectionObserver() {
            public void onDeviceConnecting(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onDeviceConnecting: disconnect() called");
                    return;
                }

                Log.i(TAG, device + " onDeviceConnecting");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onDeviceConnecting(device);
                    }
                });
            }

            public void onDeviceConnected(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onDeviceConnected: disconnect() called");
                    return;
                }

                Log.i(TAG, device + " onDeviceConnected");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onDeviceConnected(device);
                    }
                });
            }

            public void onDeviceFailedToConnect(final BluetoothDevice device, final int reason, final int status) {
                Log.i(TAG, device + " onDeviceFailedToConnect: reason=" + reason + "(" + GattError.parseConnectionReason(reason)
                    + ") and status=" + status + "(" + GattError.parseConnectionError(status) + ")");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onDeviceFailedToConnect(device, reason, status);
                    }
                });
            }

            public void onDeviceReady(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onDeviceReady: disconnect() called");
                    return;
                }

                Log.d(TAG, device + " onDeviceReady: delay 500 for wait connection parameters updated finish");
                // Ready is handled 500 ms later to let connection parameter updates finish. It is
                // abandoned if the state has meanwhile left CONNECTING/CONNECTED or disconnect()
                // was called.
                postOnOther(new Runnable() {
                    public void run() {
                        if (mState != State.CONNECTING && mState != State.CONNECTED) {
                            Log.i(TAG, device + " onDeviceReady after delay 500: state=" + mState);
                            return;
                        }

                        if (mUserDisconnected.get()) {
                            Log.i(TAG, device + " onDeviceReady after delay 500: disconnect() called");
                            return;
                        }

                        Conn.this.onDeviceReady(device);
                    }
                }, 500);
            }

            public void onDeviceDisconnecting(final BluetoothDevice device) {
                Log.i(TAG, device + " onDeviceDisconnecting");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onDeviceDisconnecting(device);
                    }
                });
            }

            public void onDeviceDisconnected(final BluetoothDevice device, final int reason, final int status) {
                Log.i(TAG, device + " onDeviceDisconnected: reason=" + reason + "(" + GattError.parseConnectionReason(reason)
                    + ") and status=" + status + "(" + GattError.parseConnectionError(status) + ")");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onDeviceDisconnected(device, reason, status);
                    }
                });
            }
        });

        setBondingObserver(new BondingObserver() {
            public void onBondingRequired(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onBondingRequired: disconnect() called");
                    return;
                }

                Log.i(TAG, device + " onBondingRequired");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onBondingRequired(device);
                    }
                });
            }

            public void onBonded(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onBonded: disconnect() called");
                    return;
                }

                Log.i(TAG, device + " onBonded");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onBonded(device);
                    }
                });
            }

            public void onBondingFailed(final BluetoothDevice device) {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, device + " onBondingFailed: disconnect() called");
                    return;
                }

                Log.i(TAG, device + " onBondingFailed");
                runOnOther(new Runnable() {
                    public void run() {
                        Conn.this.onBondingFailed(device);
                    }
                });
            }
        });
    }

    /**
     * GATT callback for the base manager: discovery chooses the TX/RX pair, and initialize sets up
     * the MTU and notifications.
     */
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {
            // Accepts the link when a supported service holds a known TX characteristic and its
            // paired RX characteristic, or when the device is in DFU mode. The first service and
            // the first TX that both resolve win.
            protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
                boolean rt = false;
                final List<BluetoothGattService> gattServices = gatt.getServices();
                // Null when the stack gives no service list; it is only used in the logs.
                final Integer servicesCount = gattServices != null ? gattServices.size() : null;
                if (mUserDisconnected.get()) {
                    Log.i(TAG, getDevice() + " isRequiredServiceSupported: gattServices.size=" + servicesCount + ", disconnect() called");
                    return rt;
                }

                Log.i(TAG, getDevice() + " isRequiredServiceSupported: gattServices.size=" + servicesCount);

                BluetoothGattService fitServices = null;
                BluetoothGattCharacteristic fitTx = null, fitRx = null;

                // A device already flagged as DFU is accepted without a service search. tx and rx
                // stay null, which onDeviceReady treats as DFU.
                if (leDevice.isDfuMode()) {
                    rt = true;
                } else {
                    if (gattServices != null) {
                        for (BluetoothGattService gattService : gattServices) {
                            boolean isTargetService =
                                gattService.getUuid().equals(BluetoothLeDeviceUuid.RX_SERVICE_UUID.getUuid()) ||
                                gattService.getUuid().equals(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID.getUuid()) ||
                                gattService.getUuid().equals(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID_SCAN.getUuid()) ||
                                gattService.getUuid().equals(BluetoothLeDeviceUuid.RX_SERVICE_HENG_YUN_UUID.getUuid());
                            if (isTargetService) {
                                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                                    UUID uuid = characteristic.getUuid();
                                    BluetoothGattCharacteristic tmp = null;
                                    // The RX partner is looked up in the same service as the TX. A
                                    // TX whose partner is missing leaves tmp null and is skipped.
                                    if (uuid.equals(BluetoothLeDeviceUuid.TX_CHAR_UUID.getUuid())) {
                                        tmp = gattService.getCharacteristic(BluetoothLeDeviceUuid.RX_CHAR_UUID.getUuid());
                                    } else if (uuid.equals(BluetoothLeDeviceUuid.TX_CHAR_872_UUID.getUuid())) {
                                        tmp = gattService.getCharacteristic(BluetoothLeDeviceUuid.RX_CHAR_872_UUID.getUuid());
                                    } else if (uuid.equals(BluetoothLeDeviceUuid.TX_CHAR_HENG_YUN_UUID.getUuid())) {
                                        tmp = gattService.getCharacteristic(BluetoothLeDeviceUuid.RX_CHAR_HENG_YUN_UUID.getUuid());
                                    }
                                    if (tmp != null) {
                                        fitServices = gattService;
                                        fitTx = characteristic;
                                        fitRx = tmp;
                                        break;
                                    }
                                } // CHAR
                                if (fitServices != null) {
                                    break;
                                }
                            }
                        } // all Service
                    }

                    // Computed even when no service matches, but stored only on success.
                    int hwPlat = BluetoothLeDeviceUtils.determineHwPlat(gatt);
                    Log.i(TAG, "determineHwPlat: hwPlat=" + hwPlat);

                    rt = fitServices != null;
                    if (rt) {
                        synchronized (Conn.this) {
                            Conn.this.gattService = fitServices;
                            Conn.this.tx = fitTx;
                            Conn.this.rx = fitRx;
                            Conn.this.hwPlat = hwPlat;
                        }
                    } else {
                        // No command service was found, but the GATT layout matches DFU mode. The
                        // link is accepted and isDfuMode is set, so onDeviceReady skips the
                        // handshake.
                        if (BluetoothLeDeviceUtils.isDfuMode(gatt)) {
                            synchronized (Conn.this) {
                                Conn.this.isDfuMode = Boolean.TRUE;
                            }
                            rt = true;
                        }
                    }
                }

                return rt;
            }

            protected void onServicesInvalidated() {
            }

            // Runs after discovery succeeds and enqueues, in order, the MTU request, the
            // notification callback and notification enabling. Without rx (DFU) nothing is set up.
            protected void initialize() {
                if (mUserDisconnected.get()) {
                    Log.i(TAG, getDevice() + ": initialize: disconnect() called");
                    return;
                }

                Log.i(TAG, getDevice() + " initialize");

                synchronized (Conn.this) {
                    if (rx == null) {
                        if (!leDevice.isDfuMode()) {
                            Log.w(TAG, getDevice() + " initialize: rx is null");
                        }
                        return;
                    }

                    requestMtu(MTU_MAX).with(mMtuCallback).enqueue();
                    setNotificationCallback(rx).with(mDataReceivedCallback);
                    // A failure to enable notifications is only logged; the connection continues.
                    enableNotifications(rx)
                        .fail((device, status) -> runOnOther(() -> onEnableCharacteristicNotificationsFailed(device, status))).enqueue();
                }
            }
        };
    }

    /**
     * Returns true to the base manager for every disconnect.
     */
    protected boolean shouldClearCacheWhenDisconnected() {
        return true;
    }

    /**
     * Sends the base manager's log output to the LE tag, prefixed with the device.
     */
    public void log(int priority, String message) {
        Log.println(priority, LE_TAG, getDevice() + " " + message);
    }

    private void onDeviceConnecting(final BluetoothDevice device) {
    }

    /**
     * Resets per-link state: default sizes, no cipher, no handshake and an empty parser. Nothing
     * from a previous link carries over into this one.
     */
    private void onDeviceConnected(final BluetoothDevice device) {
        _appLayerMtu = MTU_MIN;
        _lenOfPkt = null;

        handshake = null;
        mCipher = null;
        handshakeStatus = HandshakeStatus.NONE;
        mPktParser.reset();

        synchronized (Conn.this) {
            isDfuMode = null;
        }
    }

    /**
     * tx and rx are cleared before the state changes, so a send racing with the disconnect fails
     * with "disconnected".
     */
    private void onDeviceDisconnecting(final BluetoothDevice device) {
        synchronized (Conn.this) {
            tx = null;
            rx = null;
            isDfuMode = null;
        }

        mState = State.DISCONNECTING;
        dispatchConnectionStateCallback(State.DISCONNECTING, 0);
    }

    /**
     * Retries only for status 133 while still CONNECTING, with no user disconnect or delayed
     * disconnect pending, with the option on and not yet retried. The retry flips the connectGatt
     * variant. Every other case is handled as a disconnect.
     */
    private void onDeviceFailedToConnect(BluetoothDevice device, int reason, int state) {
        if (state == 133 // GATT_ERROR
            && mState == State.CONNECTING
            && !mUserDisconnected.get()
            && mDelayDisconnectRunnable == null
            && retryConnectOnGatt133Error
            && !mGatt133ErrorRetried) {
            Log.w(TAG, device + " onDeviceFailedToConnect with GATT_ERROR[133 0x85]! retry connect");
            mGatt133ErrorRetried = true;
            doConnectLe(!mUseLegacyConnectGatt);
        } else {
            onDeviceDisconnected(device, reason, state);
        }
    }

    /**
     * Clears the link fields and fails every queued and in-flight command with
     * IOException("disconnected") on the thread each command chose. It then notifies the user and
     * the flash-data pusher.
     */
    private void onDeviceDisconnected(BluetoothDevice device, int reason, int state) {
        Log.i(TAG, device + " disconnected");
        mDelayDisconnectRunnable = null;

        synchronized (Conn.this) {
            tx = null;
            rx = null;
            hwPlat = -1;
            isDfuMode = null;
        }
        mState = State.DISCONNECTED;

        // A clean disconnect after a failed handshake is reported with state -6;
        // internalDisconnect reports the same value.
        if (reason == 0 && state == 0 && handshakeStatus == HandshakeStatus.FAILURE) {
            state = -6;
        }

        // The working command goes first in the list, so its failure callback is posted before
        // those of queued commands.
        List<Cmd> cmdList = new ArrayList<>();
        if (mWorkingCmd != null) {
            Cmd cmd = mWorkingCmd;
            mWorkingCmd = null;

            // A working command that waits for a reply, or has not been fully sent, fails. One
            // already sent that expects no reply counts as done.
            if (cmd.waitResponse() || cmd.status != com.obvelio.fundo.Cmd.Status.SENT) {
                stopCmdTimer(cmd);
                cmdList.add(cmd);
            } else {
                // already sent and no response is expected
                onCmdDone(cmd);
            }
        }
        // Pending chunks and sub-packets belong to the working command, so they are dropped with
        // it.
        mWorkingCmdPktDataQueue.clear();
        mWorkingCmdWriteChunkQueue.clear();
        cmdList.addAll(mCmdQueue);
        mCmdQueue.clear();
        for (Cmd cmd : cmdList) {
            if (cmd.callbackOnMainThread()) {
                postOnMain(new Runnable() {
                    public void run() {
                        cmd.onFailure(Conn.this, new IOException("disconnected"));
                    }
                });
            } else {
                postOnOther(new Runnable() {
                    public void run() {
                        cmd.onFailure(Conn.this, new IOException("disconnected"));
                    }
                });
            }
        }

        dispatchConnectionStateCallback(State.DISCONNECTED, reason, state);
        pushFlashDataOnDisconnected();
    }

    /**
     * Chooses between the handshake and reporting CONNECTED at once. The handshake runs only on a
     * non-DFU link when the device wants encryption and hwPlat is -1 or 0. Otherwise it is marked
     * unsupported so isHandshakeEnd turns true and events flow.
     */
    private void onDeviceReady(BluetoothDevice device) {
        int hwPlat;
        boolean isDfuMode;

        synchronized (Conn.this) {
            hwPlat = this.hwPlat;
            // A missing tx also counts as DFU, because no command channel was found.
            isDfuMode = this.isDfuMode != null && this.isDfuMode.booleanValue() || this.tx == null;
        }

        if (!isDfuMode && leDevice.encryptIfSupported()) {
            if (hwPlat == -1 || hwPlat == 0) {
                handshake();
            } else {
                markHandshakeUnsupported();
                mState = State.CONNECTED;
                dispatchConnectionStateCallback(State.CONNECTED, 0);
            }
        } else {
            markHandshakeUnsupported();
            mState = State.CONNECTED;
            dispatchConnectionStateCallback(State.CONNECTED, 0);
        }
    }

    /**
     * Commands pause while OS bonding runs. They resume whether bonding succeeds or fails.
     */
    private void onBondingRequired(BluetoothDevice device) {
        pauseExecCmd();
    }

    private void onBonded(BluetoothDevice device) {
        resumeExecCmd();
    }

    private void onBondingFailed(BluetoothDevice device) {
        resumeExecCmd();
    }

    /**
     * BLE requests are always enqueued from the main looper.
     */
    private void runOnBt(Runnable r) {
        runOnMain(r);
    }

    private void runOnMain(Runnable r) {
        if (r != null) {
            mainHandler.post(r);
        }
    }

    /**
     * Runs inline only when there is no delay and the caller is already on the main looper;
     * otherwise it posts.
     */
    private void runOnMain(Runnable r, long delayMs) {
        if (r != null) {
            if (delayMs <= 0 && Looper.myLooper() == mainHandler.getLooper()) {
                r.run();
            } else {
                mainHandler.postDelayed(r, delayMs);
            }
        }
    }

    private void postOnMain(Runnable r) {
        if (r != null) {
            mainHandler.post(r);
        }
    }

    private void postOnMain(Runnable r, long delayMs) {
        if (r != null) {
            mainHandler.postDelayed(r, delayMs);
        }
    }

    private void cancelOnMain(Runnable r) {
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    /**
     * Runs inline when already on the other looper, so work there keeps its order; from any other
     * thread it posts.
     */
    private void runOnOther(Runnable r) {
        if (r != null) {
            if (Looper.myLooper() != otherHandler.getLooper()) {
                otherHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    private void runOnOther(Runnable r, long delayMs) {
        if (r != null) {
            if (delayMs <= 0 && Looper.myLooper() == otherHandler.getLooper()) {
                r.run();
            } else {
                otherHandler.postDelayed(r, delayMs);
            }
        }
    }

    /**
     * Always posts, even from the other looper, so the runnable runs after the current work. Used
     * for user callbacks and timers.
     */
    private void postOnOther(Runnable r) {
        if (r != null) {
            otherHandler.post(r);
        }
    }

    private void postOnOther(Runnable r, long delayMs) {
        if (r != null) {
            otherHandler.postDelayed(r, delayMs);
        }
    }

    private void cancelOnOther(Runnable r) {
        if (r != null) {
            otherHandler.removeCallbacks(r);
        }
    }

    private void onEnableCharacteristicNotificationsFailed(BluetoothDevice device, int status) {
        Log.w(TAG, device + " enable characteristic notifications failed: " + GattError.parseFailCallbackStatus(status));
    }

    private void onMtuChanged(BluetoothDevice device, int mtu) {
        Log.i(TAG, device + " onMtuChanged: " + mtu);
    }

    /**
     * Routes incoming bytes. During a handshake everything goes to the tracker. With a cipher,
     * decrypted bytes are parsed and a null plaintext is dropped. Bytes whose decryption throws
     * fall through and are parsed as plaintext.
     */
    private void onDataReceived(BluetoothDevice device, byte[] data) {
        if (handshake != null) {
            onHandshakeDataReceived(device, data);
            return;
        }

        do {
            if (mCipher == null) {
                onDataReceivedPlaintext(device, data, false);
                break;
            }

            try {
                byte[] plaintext = mCipher.decrypt(data);
                if (plaintext != null) {
                    onDataReceivedPlaintext(device, plaintext, true);
                }
                // This break is reached after a decrypt that did not throw, so the plaintext
                // fallback below runs only after an exception.
                break;
            } catch (Throwable e) {
                Log.v(TAG, device + " Cipher.decrypt", e);
            }

            // data that cannot be decrypted is handled as plaintext
            onDataReceivedPlaintext(device, data, false);
        } while (false);
    }

    /**
     * Feeds the tracker and acts on its result. A FunDoPkt is the complete reply: it sets the
     * handshake outcome and is then delivered so the handshake command completes. byte[] means the
     * data is not handshake data. false means decryption failed. true means more data is expected.
     */
    private void onHandshakeDataReceived(BluetoothDevice device, byte[] data) {
        Log.v(TAG, device + " recv: ? " + BytesUtils.rawToHexStr(data));

        Object rt = handshake.onDataReceived(data);

        do {
            if (rt instanceof FunDoPkt) {
                FunDoPkt fundoPkt = (FunDoPkt) rt;
                HandshakeStatus status = handshake.onEnd(fundoPkt);
                // onEnd returns null for a packet whose command is not 0xFF. The status then stays
                // unchanged, but the packet is still delivered.
                if (status == HandshakeStatus.UNSUPPORTED) {
                    markHandshakeUnsupported();
                    Log.i(TAG, getDevice() + " FF00 end");
                } else if (status == HandshakeStatus.SUCCESS) {
                    // At this point handshake.cipher is the session cipher built in onEnd, not the
                    // initial one.
                    onHandshakeSuccess(handshake.cipher);
                    Log.i(TAG, getDevice() + " FF00 end");
                } else if (status == HandshakeStatus.FAILURE) {
                    Log.i(TAG, getDevice() + " FF00 end");
                    onHandshakeFailed();
                }

                onFunDoPktReceive(device, fundoPkt);
                break;
            }

            // -- below: not rsp --
            if (rt instanceof byte[]) {
                onDataReceivedPlaintext(device, data, false);
                break;
            }

            if (rt instanceof Boolean && !(Boolean) rt) {
                Log.i(TAG, getDevice() + " FF00 end");
                onHandshakeFailed();
            }
        } while (false);
    }

    /**
     * Pushes the bytes into the parser once, then calls tryPkt(null) to drain further packets
     * already buffered. A null result means only a partial packet remains. Its header is used to
     * keep the working command's timer alive.
     */
    private void onDataReceivedPlaintext(BluetoothDevice device, byte[] data, boolean isCipher) {
        String cipherTag = isCipher ? "x: " : "";

        Log.v(TAG, device + " recv: " + cipherTag + BytesUtils.rawToHexStr(data));

        for (; ; ) {
            FunDoPkt.Parser.Result result = mPktParser.tryPkt(data);
            data = null;
            if (result != null) {
                // Bytes outside any packet go to Callback.onData. Both complete and "incorrect"
                // packets go on to response matching.
                if (result.invalid != null) {
                    onData(result.invalid);
                } else if (result.incorrect != null || result.complete != null) {
                    FunDoPkt pkt = result.incorrect != null ? result.incorrect : result.complete;
                    onFunDoPktReceive(device, pkt);
                }
            } else {
                onDataReceivedIncompletePkt(device, mPktParser.getIncompletePkt());
                break;
            }
        }
    }

    /**
     * The hook sees every packet first, even replies. A reply completes the working command only
     * when no chunks or sub-packets remain to be written and the command reports itself done.
     * Packets that do not answer the working command are events.
     */
    private void onFunDoPktReceive(BluetoothDevice device, FunDoPkt pkt) {
        onFunDoPktReceiveHook(pkt);
        if (mWorkingCmd != null && mWorkingCmd.isResponseBy(pkt)) {
            onCmdReceive(mWorkingCmd, pkt);
            if (mWorkingCmdWriteChunkQueue.isEmpty()
                && mWorkingCmdPktDataQueue.isEmpty()
                && mWorkingCmd.isDone()) {
                onCmdDone(mWorkingCmd);
            }
        } else {
            onEvent(pkt);
        }
    }

    /**
     * A partial reply to the working command is attached to it and restarts its timer, so a long
     * reply split over many notifications does not time out while it is still arriving.
     */
    private void onDataReceivedIncompletePkt(final BluetoothDevice device, final FunDoPkt pkt) {
        if (mWorkingCmd != null && pkt != null && mWorkingCmd.isResponseBy(pkt)) {
            mWorkingCmd.setIncompleteResponsePkt(pkt);
            refreshCmdTimer(mWorkingCmd);
        }
    }

    /**
     * Runs for every confirmed write. It detects the outgoing handshake request, feeds the
     * handshake tracker, then advances the write chain: next chunk, then next sub-packet, then
     * mark the command sent.
     */
    private void onDataSent(BluetoothDevice device, byte[] data) {
        // Cheap byte check before parsing: only data longer than 13 bytes with these header values
        // is parsed as a possible handshake request.
        if (data[0] == (byte) 0xBA && data.length > 13 && (data[8] & 0xFF) == 0xFF && (data[10] & 0xFF) == 0) {
            try {
                FunDoPkt fundoPkt = FunDoPkt.Factory.valueOf(data);
                if (fundoPkt.getCmd() == 255 && fundoPkt.getKey() == 0) {
                    handshake = new Handshake(fundoPkt, data);
                    handshakeStatus = HandshakeStatus.HANDSHAKING;
                }
            } catch (Throwable ignored) {
            }
        }

        if (null != handshake) {
            // false means the completed request was too short to hold secret and token, so the
            // handshake is dropped and its status returns to NONE.
            if (!handshake.onDataSent(data)) {
                handshakeStatus = HandshakeStatus.NONE;
                handshake = null;
            }
        }

        // Compares contents rather than identity, in case the confirmation carries a copy of the
        // written array. A confirmation for other data does not advance the chain.
        if (mWriteChunk != null && Arrays.equals(mWriteChunk.toWrite, data)) {
            // Each confirmed chunk shows progress, so the timeout starts over.
            if (mWorkingCmd != null) refreshCmdTimer(mWorkingCmd);

            mWriteChunk = mWorkingCmdWriteChunkQueue.poll();
            if (mWriteChunk != null) {
                try {
                    // A failed write fails the working command. The chain then stops, because
                    // mWriteChunk holds a chunk that will never be confirmed.
                    write(mWriteChunk);
                } catch (Throwable e) {
                    if (mWorkingCmd != null) {
                        onCmdFailure(mWorkingCmd, e);
                    }
                }
                return;
            }

            Pkt pkt = mWorkingCmdPktDataQueue.poll();
            if (pkt != null) {
                try {
                    send(pkt);
                } catch (Throwable e) {
                    if (mWorkingCmd != null) {
                        onCmdFailure(mWorkingCmd, e);
                    }
                }
                return;
            }

            // All chunks and sub-packets are out. A command expecting no reply normally ends
            // through the short timer. A FlashDataPkt with key 3 and no reply ends at once.
            if (mWorkingCmd != null) {
                onCmdSent(mWorkingCmd);
                if (!mWorkingCmd.waitResponse()
                    && mWorkingCmd.getRequestPkt() instanceof FlashDataPkt
                    && ((FlashDataPkt) mWorkingCmd.getRequestPkt()).getKey() == 3) {
                    onCmdDone(mWorkingCmd);
                }
            }
        }
    }

    private void onDataSendFailed(BluetoothDevice device, int status) {
        Log.d(TAG, device + " onDataSendFailed: " + GattError.parseFailCallbackStatus(status));
        if (mWorkingCmd != null) {
            onCmdFailure(mWorkingCmd, new IOException("send data error status: " + status));
        }
    }

    /**
     * Starts the working command. It checks the link, splits the request into sub-packets when it
     * exceeds the supported length and splitting is allowed, queues them and sends the first. The
     * rest go out from onDataSent.
     */
    private void send(Cmd cmd) throws Throwable {
        Pkt pkt = cmd.getRequestPkt();
        byte[] rawData = pkt.getBytes();
        // This exact message makes onCmdFailure end the command without a retry.
        if (rawData.length == 0) throw new Exception("invalid send data");

        // A null gattService means no matching service was ever found; a null tx means the link
        // has dropped since. onCmdFailure and the handshake callback treat both messages as "link
        // down".
        synchronized (Conn.this) {
            if (gattService == null) {
                Log.w(TAG, getDevice() + " send: LE not connected yet");
                throw new IOException("not connected yet");
            }

            if (tx == null) {
                Log.w(TAG, getDevice() + " send: LE already disconnected");
                throw new IOException("disconnected");
            }
        }

        int lenOfPkt = getSupportedPktLength();
        if (rawData.length > lenOfPkt && pkt instanceof FunDoPkt && cmd.isAllowSplitLongPkt()) {
            Log.v(TAG, getDevice() + " exec: " + BytesUtils.rawToHexStr(rawData));

            FunDoPkt fundoPkt = (FunDoPkt) cmd.getRequestPkt();
            // Each sub-packet carries lenOfPkt minus 13 payload bytes. Example: lenOfPkt 190 gives
            // 177. A 400-byte payload then gives divided = (400 + 176) / 177 = 3 sub-packets of
            // 177, 177 and 46 bytes.
            int uint16_lenOfData = lenOfPkt - 13;
            byte[] fullData = fundoPkt.getPayload();
            int divided = (fullData.length + uint16_lenOfData - 1) / uint16_lenOfData;

            for (int key = 0; key < divided; ++key) {
                int len = fullData.length - key * uint16_lenOfData;
                len = Math.min(uint16_lenOfData, len);
                byte[] valuePartial = new byte[len];
                System.arraycopy(fullData, key * uint16_lenOfData, valuePartial, 0, valuePartial.length);
                // All sub-packets share cmd, key and seq. All but the last set has-next, and only
                // the last asks for a reply.
                FunDoPkt.Builder builder = FunDoPkt.newBuilder().setCmd(fundoPkt.getCmd())
                    .setKey(fundoPkt.getKey()).setSeq(fundoPkt.getSeq())
                    .setDirection(fundoPkt.isResponse()).setHasNextPkt(key != divided - 1)
                    .setNeedResponse(key == divided - 1)
                    .setWaitResponseTimeout(fundoPkt.waitResponseTimeout()) // cmd timeout
                    .setIsOk(fundoPkt.isOk()).setValue(valuePartial);
                FunDoPkt subPkt = builder.build();
                mWorkingCmdPktDataQueue.offer(subPkt);
            }
        } else {
            mWorkingCmdPktDataQueue.offer(pkt);
        }

        pkt = mWorkingCmdPktDataQueue.poll();
        if (pkt != null) {
            send(pkt);
        }
    }

    /**
     * Encrypts one packet when the handshake has ended and a cipher exists. It cuts the result
     * into getUsableMtu-sized chunks and writes the first; onDataSent writes the rest. If
     * encryption throws, the plaintext is sent instead.
     */
    private void send(Pkt pkt) throws Throwable {
        byte[] plaintext = pkt.getBytes();
        byte[] ciphertext = null;
        if (mCipher != null && isHandshakeEnd()) {
            try {
                ciphertext = mCipher.encrypt(plaintext);
            } catch (Exception e) {
                Log.v(TAG, getDevice() + " send: Cipher.encrypt: " + Utils.getThrowableMessage(e), e);
                ciphertext = null;
            }
        }
        int writeAmount = getUsableMtu();
        int length = ciphertext != null ? ciphertext.length : plaintext.length;

        // Each chunk pairs a plaintext slice, used for logging, with the bytes to write. Example:
        // usable MTU 20 and 50 bytes give chunks of 20, 20 and 10 at offsets 0, 20 and 40. Slices
        // past the end of a shorter plaintext carry an empty plaintext.
        if (length > writeAmount) {
            for (int i = 0; i < length; i += writeAmount) {
                byte[] plaintextDivided =
                    i < plaintext.length ? Arrays.copyOfRange(plaintext, i, i + Math.min(writeAmount, plaintext.length - i)) : new byte[]{};
                byte[] ciphertextDivided = ciphertext == null ? plaintextDivided :
                    Arrays.copyOfRange(ciphertext, i, i + Math.min(writeAmount, ciphertext.length - i));
                mWorkingCmdWriteChunkQueue.offer(new WriteChunk(plaintextDivided, ciphertextDivided));
            }
        } else {
            mWorkingCmdWriteChunkQueue.offer(new WriteChunk(plaintext, ciphertext == null ? plaintext : ciphertext));
        }

        mWriteChunk = mWorkingCmdWriteChunkQueue.poll();
        if (mWriteChunk != null) {
            write(mWriteChunk);
        }
    }

    /**
     * Enqueues one write without response on tx, via the main looper. The callbacks attached here
     * drive the write chain and the command timer.
     */
    private void write(WriteChunk writeChunk) throws IOException {
        BluetoothGattCharacteristic characteristic;

        synchronized (Conn.this) {
            characteristic = Conn.this.tx;
        }

        if (characteristic == null) {
            Log.w(TAG, getDevice() + " send: LE already disconnected");
            throw new IOException("disconnected");
        }

        // An identity check: toWrite is the same array as origin only when nothing was encrypted.
        String cipherTag = writeChunk.toWrite == writeChunk.origin ? "" : "x: ";

        Log.v(TAG, getDevice() + " send: " + cipherTag + BytesUtils.rawToHexStr(writeChunk.origin));

        runOnBt(() -> writeCharacteristic(characteristic, writeChunk.toWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .before(mWriteDataBeforeCallback)
            .with(mWriteDataSentCallback)
            .fail(mWriteFailCallback)
            .invalid(mWriteInvalidRequestCallback)
            .enqueue());

    }

    /**
     * Bytes outside any packet are handed to the user on the main thread; their content is not
     * logged.
     */
    private void onData(final byte[] data) {
        Log.v(TAG, getDevice() + " data: xxx");

        final Callback listener = callback;
        postOnMain(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onData(Conn.this, data);
                }
            }
        });
    }

    /**
     * Decides whether an unsolicited packet reaches the user. A 0xFD/0x01 packet is answered at
     * once with a LeSecurityConnPkt, key 2 and one zero byte, at top priority without waiting for
     * a reply, and is not dispatched. Until the handshake ends, events are dropped.
     */
    private void onEvent(final Pkt pkt) {
        boolean dispatch = true;
        FunDoPkt pkt2 = pkt instanceof FunDoPkt ? (FunDoPkt) pkt : null;

        if (pkt2 != null && pkt2.getCmd() == 0xFD && pkt2.getKey() == 0x01) {
            postCmdInternal(Cmd.newBuilder(LeSecurityConnPkt.newBuilder()
                .setKey(2).setValue(new byte[1]))
                .priority(Integer.MAX_VALUE).waitResponse(false).build());
            return;
        }

        if (!isHandshakeEnd()) {
            if (pkt2 != null) {
                Log.v(TAG, String.format(getDevice() + " data: 0x%02X 0x%02X 0x%04X, handshaking, dispatch: false",
                    pkt2.getCmd(), pkt2.getKey(), pkt2.getSeq()));
            } else {
                Log.v(TAG, getDevice() + " data: xxx x, handshaking, dispatch: false");
            }
            return;
        }//end-if

        if (pkt2 != null) {
            // The flash-data pusher may consume the packet; if it does, the user does not see it.
            dispatch = !pushFlashDataOnEvent(pkt2);
            Log.v(TAG, String.format(getDevice() + " data: 0x%02X 0x%02X 0x%04X, dispatch: " + dispatch,
                pkt2.getCmd(), pkt2.getKey(), pkt2.getSeq()));
        } else {
            Log.v(TAG, getDevice() + " data: xxx x, dispatch: true");
        }

        if (dispatch) {
            final Callback listener = callback;
            postOnMain(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onEvent(Conn.this, pkt);
                    }
                }
            });
        }
    }

    /**
     * Values below MTU_MIN are raised to it. The write happens on the other looper, so an
     * immediate getAppLayerMtu may still return the old value.
     */
    public void setAppLayerMtu(int mtu) {
        final int finalMtu = Math.max(mtu, MTU_MIN);
        runOnOther(new Runnable() {
            public void run() {
                _appLayerMtu = finalMtu;
            }
        });
    }

    public int getAppLayerMtu() {
        return _appLayerMtu;
    }

    /**
     * Rounds the app-layer MTU down to whole cipher blocks, so each encrypted chunk is
     * block-aligned; a non-positive block size counts as 1. Example: 244 with block size 16 gives
     * 240.
     */
    public int getUsableMtu() {
        int rt = _appLayerMtu;
        if (mCipher != null) {
            int blockSize = mCipher.getBlockSize();
            blockSize = blockSize <= 0 ? 1 : blockSize;
            rt = _appLayerMtu - (_appLayerMtu % blockSize);
        }
        return rt;
    }

    /**
     * Returns the peer's logical packet length, or 190 until packet 0x01/0x15 has been seen.
     */
    public int getSupportedPktLength() {
        return _lenOfPkt == null ? LEN_OF_PKT_DEF : _lenOfPkt;
    }

    public boolean isPktLengthExchanged() {
        return _lenOfPkt != null;
    }

    /**
     * Adapts the packet length to encryption. If the usable MTU is larger, the length is rounded
     * down to whole blocks; otherwise to whole MTU chunks. Example: 190 with block 16 and MTU 240
     * gives 176; 190 with MTU 20 gives 180. Without a cipher it is unchanged.
     */
    public int getBestSupportedPktLength() {
        int rt = getSupportedPktLength();
        if (mCipher != null) {
            int usableMtu = getUsableMtu();
            int blockSize = mCipher.getBlockSize();
            blockSize = blockSize <= 0 ? 1 : blockSize;
            if (usableMtu > rt) {
                // mtu大的情况下 -- 便于分包
                rt = rt - (rt % blockSize);
            } else {
                // mtu小的情况下 -- 尽量大包
                rt = rt - (rt % usableMtu);
            }
        }
        return rt;
    }

    /**
     * The cipher block size, with 1 when there is no cipher or the size is not positive.
     */
    public int getCipherBlockSize() {
        return mCipher != null ? (mCipher.getBlockSize() <= 0 ? 1 : mCipher.getBlockSize()) : 1;
    }

    // <-- Cmd -->

    public com.obvelio.fundo.Cmd postCmd(byte[] data) {
        // Parses raw bytes into a FunDoPkt. Bytes that cannot be parsed return null instead of
        // throwing.
        FunDoPkt pkt;
        try {
            pkt = FunDoPkt.Factory.valueOf(data, true);
        } catch (Throwable e) {
            return null;
        }

        return postCmd(pkt);
    }

    /**
     * Wraps a FunDoPkt in a command that waits for a reply. A packet of another type, or null,
     * returns null.
     */
    @Override
    public com.obvelio.fundo.Cmd postCmd(Pkt pkt) {
        FunDoPkt pkt2;
        try {
            pkt2 = (FunDoPkt) pkt;
        } catch (Throwable e) {
            return null;
        }

        if (pkt2 == null) return null;

        Cmd cmd = Cmd.newBuilder(pkt2)
            .waitResponse(true)
            .build();
        postCmd(cmd);

        return cmd;
    }

    /**
     * Only this class's Cmd type is queued; other implementations are ignored.
     */
    public void postCmd(com.obvelio.fundo.Cmd cmd) {
        if (cmd instanceof Cmd) {
            postCmd(((Cmd) cmd));
        }
    }

    /**
     * Always posts, so commands are queued in call order behind the work already on the other
     * looper.
     */
    public void postCmd(final Cmd cmd) {
        postOnOther(new Runnable() {
            public void run() {
                postCmdInternal(cmd);
            }
        });
    }

    /**
     * Binds the command to this connection and gives it a fresh timer and reset retries. It is
     * stamped from a counter shared by all connections, so equal priorities run in posting order.
     * The command then runs if the link is ready and nothing else is working.
     */
    void postCmdInternal(Cmd cmd) {
        cmd.setConn(Conn.this);
        cmd.setTimer(new CmdTimer(cmd));
        cmd.resetRetry();
        cmd.setShipCounter(cmdShipCounter.getAndIncrement());
        mCmdQueue.offer(cmd);
        execCmdIfReady();
    }

    private void execCmdIfReady() {
        // Nothing starts before isReady(). Commands queued earlier wait until a later post, resume
        // or finished command reaches the queue.
        if (!isReady()) return;

        if (mWorkingCmd == null) {
            execNextCmd();
        }
    }

    /**
     * Nothing is taken while paused. An empty queue leaves the working slot null.
     */
    private void execNextCmd() {
        if (pause) return;

        mWorkingCmd = mCmdQueue.poll();
        if (mWorkingCmd == null) return;

        doExecCmd();
    }

    /**
     * Runs the working command. prepareToExec and the pusher's interruption check come before the
     * pre-send callback and the first write. Any exception, including send's link checks, goes
     * through onCmdFailure and its retry rules.
     */
    private void doExecCmd() {
        try {
            mWorkingCmd.prepareToExec();
            pushFlashDataMaybeInterrupted(mWorkingCmd);
            onCmdPreSend(mWorkingCmd);
            send(mWorkingCmd);
        } catch (Throwable e) {
            onCmdFailure(mWorkingCmd, e);
        }
    }

    /**
     * Stops the working command's timer, so bonding time does not count as a timeout.
     */
    private void pauseExecCmd() {
        if (pause) return;

        Log.i(TAG, getDevice() + " pause cmd exec");
        pause = true;

        if (mWorkingCmd != null) {
            stopCmdTimer(mWorkingCmd);
        }
    }

    /**
     * A working command that ended while paused is run again from the start; onCmdFailure left it
     * in place for this. One still running gets a fresh timer. With no working command, the queue
     * is tried.
     */
    private void resumeExecCmd() {
        if (!pause) return;

        Log.i(TAG, getDevice() + " resume cmd exec");
        pause = false;

        if (mWorkingCmd != null) {
            if (mWorkingCmd.status == com.obvelio.fundo.Cmd.Status.END) {
                doExecCmd();
            } else {
                refreshCmdTimer(mWorkingCmd);
            }
        } else {
            execCmdIfReady();
        }
    }

    /**
     * The public cancel runs on the other looper and may cancel the working command.
     */
    public void cancel(final Cmd cmd) {
        runOnOther(new Runnable() {
            public void run() {
                cancel(cmd, true);
            }
        });
    }

    /**
     * A working command that has not ended fails with OperationCanceledException. onCmdFailure
     * never retries that exception and moves on to the next command. Any other command is simply
     * removed from the queue if it is there.
     */
    void cancel(Cmd cmd, boolean isWorking) {
        if (isWorking) {
            if (mWorkingCmd == cmd) {
                if (mWorkingCmd.status == com.obvelio.fundo.Cmd.Status.END) {
                    Log.v(TAG, getDevice() + " cancel: " + cmd + ": already end");
                    return;
                }
                onCmdFailure(mWorkingCmd, new OperationCanceledException());
                Log.v(TAG, getDevice() + " cancel: " + cmd + ": called onFailure");
                return;
            }
        }

        if (mCmdQueue.remove(cmd)) {
            Log.v(TAG, getDevice() + " cancel: " + cmd + ": removed");
        } else {
            Log.v(TAG, getDevice() + " cancel: " + cmd + ": not fond");
        }
    }

    /**
     * PriorityQueue does not reorder when a priority changes, so the command is removed and
     * offered again. A command not in the queue, such as the working one, is left alone.
     */
    void cmdPriorityChanged(final Cmd cmd) {
        runOnOther(new Runnable() {
            public void run() {
                if (mCmdQueue.remove(cmd)) mCmdQueue.offer(cmd);
            }
        });
    }

    private void startCmdTimer(Cmd cmd) {
        refreshCmdTimer(cmd);
    }

    /**
     * Restarts the timeout, but only for the working command. Before sending (INIT) the write
     * timeout applies; afterwards the reply timeout applies. With no reply expected the timeout is
     * 150 ms, after which onCmdFailure ends the command as done.
     */
    private void refreshCmdTimer(Cmd cmd) {
        if (cmd == null) return;
        stopCmdTimer(cmd);
        if (cmd == mWorkingCmd) {
            long timeout;
            if (cmd.status == com.obvelio.fundo.Cmd.Status.INIT) {
                timeout = cmd.writeTimeoutMillis;
            } else {
                if (mWorkingCmd.waitResponse()) {
                    timeout = cmd.waitResponseTimeoutMillis;
                } else {
                    timeout = 150;
                }
            }
            postOnOther(cmd.getTimer(), timeout);
        }
    }

    private void stopCmdTimer(Cmd cmd) {
        if (cmd == null) return;
        cancelOnOther(cmd.getTimer());
    }

    /**
     * Reads link details from two packets before normal matching. It runs for replies and events
     * alike.
     */
    private void onFunDoPktReceiveHook(FunDoPkt fundoPkt) {
        if (fundoPkt.getCmd() == 0x01) {
            switch (fundoPkt.getKey()) {
                case 0x13: {
                    byte[] payload = fundoPkt.getPayload();
                    if (payload.length >= 7) {
                        // 3-byte big-endian value at offset 4. It is passed straight to
                        // Callback.onSeriesNumberGot on the other looper.
                        int psn = Endian.Big.toUnsignedMedium(payload, 4); // SeriesNumber
                        onSeriesNumberGot(psn);
                    }
                }
                break;
                case 0x15: {
                    byte[] payload = fundoPkt.getPayload();
                    Integer lenOfData = null, lenOfPkt = null;
                    int mtu = getMtu();
                    int appLayerMtu = 0;

                    if (payload.length >= 3) {
                        // Bytes 1-2 give the peer's data length. It is capped at the link MTU
                        // minus 3 and can only raise _appLayerMtu. Example: 500 with link MTU 247
                        // gives 244, which replaces a current 20.
                        lenOfData = Endian.Big.toUint16(payload, 1);
                        appLayerMtu = lenOfData;
                        // keep the app layer MTU below the link layer MTU (minus the ATT header)
                        if (appLayerMtu > mtu - 3) appLayerMtu = mtu - 3;
                        if (_appLayerMtu < appLayerMtu) {
                            _appLayerMtu = appLayerMtu;
                        }
                    }

                    if (payload.length >= 9) {
                        lenOfPkt = Endian.Big.toUint16(payload, 7);
                        // Bytes 7-8 give the packet length, floored at 190. Without them, the
                        // app-layer MTU is used, or 190 if that is larger. Example: a reported 150
                        // becomes 190; a missing value with MTU 244 gives 244.
                        _lenOfPkt = lenOfPkt >= LEN_OF_PKT_DEF ? lenOfPkt : LEN_OF_PKT_DEF;
                    } else {
                        _lenOfPkt = Math.max(appLayerMtu, LEN_OF_PKT_DEF);
                    }

                    Log.i(TAG, "COMPAT_INFO: linkLayerMtu=" + mtu + " appLayerMtu=" + lenOfData + " lenOfPkt=" + lenOfPkt + " --> mtu=" + _appLayerMtu + " lenOfPkt=" + _lenOfPkt);
                }
                break;
            }//end-switch
        }//end-if
    }

    /**
     * An ended command gets no pre-send callback. Like every command callback, it posts to the
     * main thread or the other looper per callbackOnMainThread.
     */
    private void onCmdPreSend(final Cmd cmd) {
        if (cmd.status == com.obvelio.fundo.Cmd.Status.END) return;
        if (cmd.callbackOnMainThread()) {
            postOnMain(new Runnable() {
                public void run() {
                    cmd.onPreSend(Conn.this);
                }
            });
        } else {
            postOnOther(new Runnable() {
                public void run() {
                    cmd.onPreSend(Conn.this);
                }
            });
        }
    }

    private void onCmdSent(final Cmd cmd) {
        if (cmd.status == com.obvelio.fundo.Cmd.Status.END) return;

        // SENT switches refreshCmdTimer from the write timeout to the reply timeout.
        cmd.status = com.obvelio.fundo.Cmd.Status.SENT;

        refreshCmdTimer(cmd);

        if (cmd.callbackOnMainThread()) {
            postOnMain(new Runnable() {
                public void run() {
                    cmd.onSent(Conn.this);
                }
            });
        } else {
            postOnOther(new Runnable() {
                public void run() {
                    cmd.onSent(Conn.this);
                }
            });
        }
    }

    /**
     * Each reply part restarts the timer and is stored on the command before the user callback is
     * posted.
     */
    private void onCmdReceive(final Cmd cmd, final Pkt pkt) {
        if (cmd.status == com.obvelio.fundo.Cmd.Status.END) return;

        refreshCmdTimer(cmd);

        cmd.appendResponsePkt(pkt);

        if (cmd.callbackOnMainThread()) {
            postOnMain(new Runnable() {
                public void run() {
                    cmd.onReceive(Conn.this, pkt);
                }
            });
        } else {
            postOnOther(new Runnable() {
                public void run() {
                    cmd.onReceive(Conn.this, pkt);
                }
            });
        }
    }

    /**
     * The END check makes this idempotent, since several paths can finish a command. The next
     * command starts before onDone is posted.
     */
    private void onCmdDone(final Cmd cmd) {
        if (cmd.status == com.obvelio.fundo.Cmd.Status.END) return;
        cmd.status = com.obvelio.fundo.Cmd.Status.END;

        stopCmdTimer(cmd);
        Pkt pkt = cmd.getRequestPkt();
        if (pkt instanceof FunDoPkt) {
            FunDoPkt fundoPkt = (FunDoPkt) pkt;
            Log.v(TAG, String.format(getDevice() + " done: 0x%02X 0x%02X 0x%04X: " + cmd.getResponse().size(), fundoPkt.getCmd(), fundoPkt.getKey(), fundoPkt.getSeq()));
        } else {
            Log.v(TAG, getDevice() + " done: : " + cmd.getResponse().size());
        }

        if (cmd == mWorkingCmd) {
            execNextCmd();
        }

        if (cmd.callbackOnMainThread()) {
            postOnMain(new Runnable() {
                public void run() {
                    cmd.onDone(Conn.this);
                }
            });
        } else {
            postOnOther(new Runnable() {
                public void run() {
                    cmd.onDone(Conn.this);
                }
            });
        }
    }

    /**
     * Handles a timeout. If the parser is stuck on a partial packet attributed to this command,
     * the buffered chunks are re-examined. The oldest chunk is removed and saved in orig, and the
     * rest are parsed again. The command fails with the saved chunks attached to its partial
     * reply. Later partial packets are delivered with their own chunks, and stray bytes go to
     * onData. Otherwise the command just fails with a timeout.
     */
    private void onCmdTimeout(Cmd cmd) {
        FunDoPkt incompletePkt = mPktParser.getIncompletePkt();
        // 检测到不完整包必定是通过了FunDoParser.HEADER，所以此不完整包代表的是FunDo指令
        if (incompletePkt != null && cmd.getIncompleteResponsePkt() == incompletePkt) {
            byte[] bytes;
            List<byte[]> orig = new ArrayList<>();

            // Each pass removes one chunk. The loop stops when no chunk is left to parse again.
            while ((bytes = mPktParser.removeFirstChunk()) != null) {
                if (incompletePkt != null) orig.add(bytes);

                if (mPktParser.pendingChunkSize() == 0) break;

                for (; ; ) {
                    FunDoPkt.Parser.Result result = mPktParser.tryPkt(null);

                    // A null result means the remaining data ends in another partial packet, or
                    // forms no packet at all.
                    if (result == null) {
                        FunDoPkt incompleted = mPktParser.getIncompletePkt();

                        if (cmd != null) {
                            ((FunDoPkt) cmd.getIncompleteResponsePkt()).setData(orig);
                            onCmdFailure(cmd, new TimeoutException("timeout"));
                            orig = new ArrayList<>();
                            cmd = null;
                            incompletePkt = null;
                        }
                        if (incompletePkt != null) {
                            incompletePkt.setData(orig);
                            onFunDoPktReceive(getDevice(), incompletePkt);
                            orig = new ArrayList<>();
                            incompletePkt = null;
                        }

                        // No packet starts in the remaining data, so the removed chunk is handed
                        // out as raw data.
                        if (incompleted == null) {
                            onData(bytes);
                            break;
                        } else {
                            incompletePkt = incompleted;
                            break;
                        }
                    }//end-if

                    if (result.invalid != null) {
                        // 完整包或完全包外的数据. onData
                        if (cmd != null) {
                            ((FunDoPkt) cmd.getIncompleteResponsePkt()).setData(orig);
                            onCmdFailure(cmd, new TimeoutException("timeout"));
                            orig = new ArrayList<>();
                            cmd = null;
                            incompletePkt = null;
                        }
                        if (incompletePkt != null) {
                            incompletePkt.setData(orig);
                            onFunDoPktReceive(getDevice(), incompletePkt);
                            orig = new ArrayList<>();
                            incompletePkt = null;
                        }
                        onData(result.invalid);
                    } else if (result.incorrect != null || result.complete != null) {
                        // 完整包/不完整包 FunDo指令
                        FunDoPkt pkt = result.incorrect != null ? result.incorrect : result.complete;

                        if (cmd != null) {
                            ((FunDoPkt) cmd.getIncompleteResponsePkt()).setData(orig);
                            onCmdFailure(cmd, new TimeoutException("timeout"));
                            orig = new ArrayList<>();
                            cmd = null;
                            incompletePkt = null;
                        }
                        if (incompletePkt != null) {
                            incompletePkt.setData(orig);
                            onFunDoPktReceive(getDevice(), incompletePkt);
                            orig = new ArrayList<>();
                            incompletePkt = null;
                        }
                        onFunDoPktReceive(getDevice(), pkt);
                    }//end-else
                }//end-for
            }//end-while

            // The command is still unresolved after the chunks ran out, so it fails here with the
            // chunks gathered so far.
            if (cmd != null) {
                ((FunDoPkt) cmd.getIncompleteResponsePkt()).setData(orig);
                onCmdFailure(cmd, new TimeoutException("timeout"));
                orig = new ArrayList<>();
                incompletePkt = null;
            }
            if (incompletePkt != null) {
                incompletePkt.setData(orig);
                onFunDoPktReceive(getDevice(), incompletePkt);
                incompletePkt = null;
                orig = new ArrayList<>();
            }
        } else {
            onCmdFailure(cmd, new TimeoutException("timeout"));
        }//end-else
    }

    /**
     * The central failure path. For the working command: a cancel is not retried and the queue
     * moves on; a timeout or unknown error retries at once; an IOException retries after 500 ms.
     * The link-down messages instead leave the command in place. "invalid send data" is not
     * retried. A retry skips the failure callback.
     */
    private void onCmdFailure(final Cmd cmd, final Throwable throwable) {
        // A command expecting no reply ends normally when its short timer fires.
        if (throwable instanceof TimeoutException && !cmd.waitResponse()) {
            onCmdDone(cmd);
            return;
        }
        if (cmd.status == com.obvelio.fundo.Cmd.Status.END) return;

        cmd.status = com.obvelio.fundo.Cmd.Status.END;

        stopCmdTimer(cmd);

        // While paused the command stays ended in the working slot and no callback goes out.
        // resumeExecCmd runs it again.
        if (pause) return; // pause cmd exec

        Pkt pkt = cmd.getRequestPkt();
        if (pkt instanceof FunDoPkt) {
            FunDoPkt fundoPkt = (FunDoPkt) pkt;
            Log.d(TAG, String.format(getDevice() + " failure: 0x%02X 0x%02X 0x%04X: " + throwable.getMessage(), fundoPkt.getCmd(), fundoPkt.getKey(), fundoPkt.getSeq()));
        } else {
            Log.d(TAG, getDevice() + " failure: : " + throwable.getMessage());
        }

        boolean nextCmd = true;
        // A null delay means no retry.
        Long delay = null; // 默认直接结束
        if (cmd == mWorkingCmd) {
            nextCmd = false;

            if (throwable instanceof OperationCanceledException) {
                // 不重试
                nextCmd = true;
            } else if (throwable instanceof TimeoutException) {
                // 可以重试
                delay = 0L;
            } else if (throwable instanceof  IOException) {
                // 可能状态恢复后继续执行,暂定500毫秒
                delay = 500L;
                String msg = throwable.getMessage();
                // These messages come from send and write when the link is down. The command stays
                // working until onDeviceDisconnected fails it.
                if ("disconnected".equals(msg) || "not connected yet".equals(msg)) {
                    delay = null; // wait for reconnect
                }
            } else if (throwable instanceof Exception && "invalid send data".equals(throwable.getMessage())) {
                // 不重试
                delay = null;
                nextCmd = true;
            } else {
                // 可以重试
                delay = 0L;
            }

            if (delay != null) {
                // no retry once response data arrived or the retry limit is exceeded
                if (cmd.alreadyReceivedResponseData() || cmd.incrementAndGetRetry() > cmd.getMaxRetry()) {
                    // 不重试
                    delay = null;
                    // A retry is refused once reply data has arrived, or when the incremented
                    // count exceeds getMaxRetry. Example: with max 1, the first failure retries
                    // (count 1) and the second ends (count 2).
                    nextCmd = true;
                }
            }

            if (delay != null) {
                postOnOther(new Runnable() {
                    public void run() {
                        synchronized (Conn.this) {
                            // Skips the retry if the link dropped during the delay, leaving the
                            // command to disconnect handling. Also skips it if the command was
                            // replaced.
                            if (tx == null) return;
                        }

                        if (cmd == mWorkingCmd) doExecCmd();
                    }
                }, delay);
                return;
            }

            // In the link-down case nextCmd stays false, so the queue does not advance.
            if (nextCmd) {
                execNextCmd();
            }
        }//end-if

        // Reached by working commands that are not retried and by any other command.
        if (cmd.callbackOnMainThread()) {
            postOnMain(new Runnable() {
                public void run() {
                    cmd.onFailure(Conn.this, throwable);
                }
            });
        } else {
            postOnOther(new Runnable() {
                public void run() {
                    cmd.onFailure(Conn.this, throwable);
                }
            });
        }
    }

    /**
     * Called directly on the other looper, not posted to the main thread like the other callbacks.
     */
    private void onSeriesNumberGot(final int seriesNumber) {
        final Callback listener = callback;
        if (listener != null) {
            listener.onSeriesNumberGot(Conn.this, seriesNumber);
        }
    }

    /**
     * Drops any pending delayed disconnect. It connects only if the previous request was a
     * disconnect, so a second connect() does nothing.
     */
    public void connect() {
        Log.i(TAG, "connect " + leDevice.getDevice());

        runOnOther(new Runnable() {
            public void run() {
                mDelayDisconnectRunnable = null;

                if (mUserDisconnected.compareAndSet(true, false)) {
                    internalConnect();
                }
            }
        });
    }

    /**
     * Acts once per connect(); any pending delayed disconnect is dropped first.
     */
    public void disconnect() {
        Log.i(TAG, "disconnect " + leDevice.getDevice());

        runOnOther(new Runnable() {
            public void run() {
                mDelayDisconnectRunnable = null;

                if (mUserDisconnected.compareAndSet(false, true)) {
                    internalDisconnect();
                }
            }
        });
    }

    /**
     * Schedules disconnect() after delayMs unless one is already pending. Example:
     * disconnect(5000) followed by connect() 2 s later clears the field, so the runnable does
     * nothing and the link stays up.
     */
    public void disconnect(final long delayMs) {
        Log.i(TAG, "disconnect " + leDevice.getDevice() + " delay " + delayMs);

        runOnOther(new Runnable() {
            public void run() {
                if (mDelayDisconnectRunnable == null) {
                    mDelayDisconnectRunnable = new DelayDisconnectRunnable();
                    runOnOther(mDelayDisconnectRunnable, delayMs);
                }
            }
        });
    }

    /**
     * Closes at once, cancelling any pending connection, and drops a pending delayed close.
     */
    public void close() {
        Log.i(TAG, "close " + leDevice.getDevice());

        runOnOther(() -> {
            mDelayCloseRunnable = null;
            internalClose();
        });
    }

    /**
     * Only the first delayed close is scheduled; later calls while it is pending do nothing.
     */
    public void close(final long delayMs) {
        Log.i(TAG, "close " + leDevice.getDevice() + " delay " + delayMs);

        runOnOther(() -> {
            if (mDelayCloseRunnable == null) {
                runOnOther(mDelayCloseRunnable = new DelayCloseRunnable(), delayMs);
            }
        });
    }

    public BluetoothLeDevice getLeDevice() {
        return leDevice;
    }

    public BluetoothDevice getDevice() {
        return leDevice.getDevice();
    }

    /**
     * True when the device record says DFU or discovery marked the link as DFU. Before discovery
     * the field is null, which counts as false.
     */
    public boolean isDfuMode() {
        if (leDevice.isDfuMode()) return true;
        synchronized (this) {
            return isDfuMode != null ? isDfuMode : false;
        }
    }

    /**
     * A connect while CONNECTING or CONNECTED only re-reports the current state. Otherwise the
     * state becomes CONNECTING. If the device must pair first and is not bonded, bonding starts
     * and the GATT connect waits for the bond receiver. If not, connectLe runs on the other looper
     * with the 133 retry reset.
     */
    private void internalConnect() {
        if (mState == State.CONNECTING) {
            Log.i(TAG, "connect " + leDevice.getDevice() + " already in connecting");
            dispatchConnectionStateCallback(State.CONNECTING, 0);
            return;
        }
        if (mState == State.CONNECTED) {
            Log.i(TAG, "connect " + leDevice.getDevice() + " already connected");
            dispatchConnectionStateCallback(State.CONNECTED, 0);
            return;
        }

        Log.i(TAG, "connect " + leDevice.getDevice() + " connecting");
        mState = State.CONNECTING;
        dispatchConnectionStateCallback(State.CONNECTING, 0);

        runOnBt(new Runnable() {
            public void run() {
                boolean delayConnectGatt = leDevice.shouldPairBeforeConnectGatt();
                if (delayConnectGatt) {
                    // The receiver stays registered until the next DISCONNECTED dispatch,
                    // including when the device was already bonded.
                    registerReceiver();
                    if (leDevice.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                        delayConnectGatt = true;
                        dispatchPairStateCallback(Conn.PAIR_IN_PROGRESS);
                        PairUtil.createBond(leDevice.getDevice());
                    } else {
                        delayConnectGatt = false;
                    }
                }

                if (!delayConnectGatt) {
                    runOnOther(new Runnable() {
                        public void run() {
                            mGatt133ErrorRetried = false;
                            connectLe();
                        }
                    });
                }
            }
        });
    }

    private void connectLe() {
        connectLe(false);
    }

    private void connectLe(boolean useLegacyConnectGatt) {
        doConnectLe(useLegacyConnectGatt);
    }

    private ConnectRequest mConnectRequest;

    /**
     * Legacy connectGatt is forced for device type 3. The library gets one retry and a 60 s
     * timeout. Failures here are only logged; the outcome arrives through the connection observer.
     */
    private void doConnectLe(boolean useLegacyConnectGatt) {
        Log.v(TAG, "doConnectLe " + LE_TAG + " useLegacyConnectGatt=" + useLegacyConnectGatt);
        mUseLegacyConnectGatt = useLegacyConnectGatt;
        mConnectRequest = connect(leDevice.getDevice())
            .useLegacyConnectGatt(leDevice.getDeviceType() == 3 || useLegacyConnectGatt)
            .retry(1)
            .timeout(60000)
            .fail((device, status) ->
                Log.d(TAG, device + " internalConnectLe: connect: fail status=" + GattError.parseFailCallbackStatus(status)))
            .invalid(() ->
                Log.d(TAG, getDevice() + " internalConnectLe: connect: invalid request"));
        runOnBt(() -> mConnectRequest.enqueue());
    }

    /**
     * Cancels a pending connect, then requests a disconnect with a 3 s timeout. Whether that
     * completes, fails or is invalid, the state becomes DISCONNECTED, unless onDeviceDisconnected
     * already set it. The cause is -6 after a failed handshake and 0 otherwise.
     */
    private void internalDisconnect() {
        Log.d(TAG, "internalDisconnect " + leDevice.getDevice());
        mDelayDisconnectRunnable = null;
        ConnectRequest cRequest = mConnectRequest;
        mConnectRequest = null;

        runOnBt(() -> {
            if (cRequest != null) {
                Log.v(TAG, leDevice.getDevice() + " internalDisconnect: cancelPendingConnection");
                cRequest.cancelPendingConnection();
            }

            disconnectRequest()
                .timeout(3000)
                .done((device) -> runOnOther(() -> {
                    Log.v(TAG, device + " internalDisconnect: disconnectRequest: done");
                    if (mState != State.DISCONNECTED) {
                        mState = State.DISCONNECTED;
                        int cause = handshakeStatus == HandshakeStatus.FAILURE ? -6 : 0;
                        dispatchConnectionStateCallback(State.DISCONNECTED, cause);
                    }
                }))
                .fail((device, status) -> runOnOther(() -> {
                    Log.d(TAG, device + " internalDisconnect: disconnectRequest: fail status=" + GattError.parseFailCallbackStatus(status));
                    if (mState != State.DISCONNECTED) {
                        mState = State.DISCONNECTED;
                        int cause = handshakeStatus == HandshakeStatus.FAILURE ? -6 : 0;
                        dispatchConnectionStateCallback(State.DISCONNECTED, cause);
                    }
                }))
                .invalid(() -> runOnOther(() -> {
                    Log.d(TAG, getDevice() + " internalDisconnect: disconnectRequest: invalid request");
                    if (mState != State.DISCONNECTED) {
                        mState = State.DISCONNECTED;
                        int cause = handshakeStatus == HandshakeStatus.FAILURE ? -6 : 0;
                        dispatchConnectionStateCallback(State.DISCONNECTED, cause);
                    }
                }))
                .enqueue();
        });
    }

    /**
     * Unlike internalDisconnect it sends no state callback. It cancels a pending connect and calls
     * closeImmediately on the main looper.
     */
    private void internalClose() {
        Log.d(TAG, "internalClose " + leDevice.getDevice());
        ConnectRequest cRequest = mConnectRequest;
        mConnectRequest = null;

        runOnBt(() -> {
            if (cRequest != null) {
                Log.v(TAG, leDevice.getDevice() + " internalClose: cancelPendingConnection");
                cRequest.cancelPendingConnection();
            }

            closeImmediately();
        });
    }

    /**
     * Registers the receiver only once. It is synchronized with unregisterReceiver because both
     * run from the main looper's queued work.
     */
    private synchronized void registerReceiver() {
        if (mBroadcastReceiver != null) return;

        mBroadcastReceiver = xBroadcastReceiver;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Pairing-request broadcasts are subscribed only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        getContext().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private synchronized void unregisterReceiver() {
        if (mBroadcastReceiver == null) return;
        getContext().unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
    }

    /**
     * Reacts only to broadcasts for this device and only while CONNECTING. Losing the bond reports
     * pair failure and disconnects. Becoming bonded reports pair success and starts the GATT
     * connect. BOND_BONDING is only logged. A pairing request is reported as PAIR_PAIRING_REQUEST.
     */
    private final BroadcastReceiver xBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    if (!leDevice.getDevice().equals(device)) break;
                    Log.d(TAG, "BOND_STATE: " + device + " [" + prevState + "]" + bondState2Str(prevState) + " -> [" + state + "]" + bondState2Str(state));

                    runOnOther(new Runnable() {
                        public void run() {
                            if (mState != State.CONNECTING) return;

                            switch (state) {
                                case BluetoothDevice.BOND_NONE:
                                    dispatchPairStateCallback(Conn.PAIR_FAILURE);
                                    internalDisconnect();
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    dispatchPairStateCallback(Conn.PAIR_SUCCESS);
                                    connectLe();
                                    break;
                            }//end-switch
                        }
                    });
                    break;

                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
                    final int passKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);

                    if (!leDevice.getDevice().equals(device)) break;

                    Log.d(TAG, "PAIRING_REQUEST: " + device + " variant=[" + variant + "]" + pairingMethodVariant2Str(variant) + " passkey=" + passKey);
                    runOnOther(new Runnable() {
                        public void run() {
                            if (mState != State.CONNECTING) return;
                            dispatchPairStateCallback(Conn.PAIR_PAIRING_REQUEST);
                        }
                    });
                    break;
            }
        }

        // Names the pairing variant, for logs only.
        private String pairingMethodVariant2Str(int variant) {
            switch (variant) {
                case 0:
                    return "VARIANT_PIN";
                case 1:
                    return "VARIANT_PASSKEY";
                case 2:
                    return "VARIANT_PASSKEY_CONFIRMATION";
                case 3:
                    return "VARIANT_CONSENT";
                case 4:
                    return "VARIANT_DISPLAY_PASSKEY";
                case 5:
                    return "VARIANT_DISPLAY_PIN";
                case 6:
                    return "VARIANT_OOB_CONSENT";
                case 7:
                    return "VARIANT_PIN_16_DIGITS";
                default:
                    return "VARIANT_unknown";
            }
        }

        private String bondState2Str(int state) {
            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    return "BOND_BONDING";
                case BluetoothDevice.BOND_NONE:
                    return "BOND_NONE";
                case BluetoothDevice.BOND_BONDED:
                    return "BOND_BONDED";
            }
            return "BOND_unknown";
        }
    };

    /**
     * Null until discovery decides. TRUE only when no command service was found but the GATT
     * layout looks like DFU.
     */
    private Boolean isDfuMode;

    /**
     * Starts the handshake by sending 32 random bytes as a HandshakePkt with key 0. It is retried
     * at most once, and its callbacks run on the other looper. onDataSent spots the request on the
     * wire and builds the Handshake, which takes the first 16 bytes as initialSecret and the last
     * 16 as token.
     */
    private void handshake() {
        SecureRandom random = new SecureRandom();
        byte[] a = new byte[16];
        byte[] b = new byte[16];
        random.nextBytes(a);
        random.nextBytes(b);

        byte[] payload = new byte[a.length + b.length];
        System.arraycopy(a, 0, payload, 0, a.length);
        System.arraycopy(b, 0, payload, a.length, b.length);

        Cmd cmd = Cmd.newBuilder(HandshakePkt.newBuilder().setKey(0)
            .setValue(payload)).maxRetry(1).waitResponse(true).callbackOnMainThread(false)
            .callback(new Cmd.Callback() {
                @Override
                public void onDone(Conn conn, Cmd cmd, List<Pkt> rsp) {
                    // Ending with SUCCESS or UNSUPPORTED reports CONNECTED. FAILURE has already
                    // started a disconnect.
                    if (isHandshakeEnd() && !isHandshakeFailure()) {
                        mState = State.CONNECTED;
                        dispatchConnectionStateCallback(State.CONNECTED, 0);
                    }
                }

                @Override
                public void onFailure(Conn conn, Cmd cmd, Throwable throwable) {
                    String reason = "";
                    // null: the link is already down, so nothing is done. TRUE: treated as
                    // unsupported and the connection continues in plaintext. FALSE: disconnect.
                    Boolean continueConn = true;

                    if (throwable instanceof TimeoutException) {
                        reason = "timeout";
                    } else if (throwable instanceof IOException) {
                        String msg = throwable.getMessage();
                        // A timeout or a non-IO error lets the connection continue unencrypted. An
                        // IOException other than the two link-down messages disconnects.
                        continueConn = "disconnected".equals(msg) || "not connected yet".equals(msg) ? null : Boolean.FALSE;
                        reason = "onFailure: " + Utils.getThrowableMessage(throwable);
                    } else {
                        reason = "onFailure: " + Utils.getThrowableMessage(throwable);
                    }

                    Log.w(TAG, getDevice() + " FF00: " + reason);
                    markHandshakeUnsupported();

                    if (continueConn == null) {
                        // do nothing
                    } else if (continueConn) {
                        // 超时当做设备不支持
                        mState = State.CONNECTED;
                        dispatchConnectionStateCallback(State.CONNECTED, 0);
                    } else {
                        internalDisconnect();
                    }
                }
            }).build();

        postCmdInternal(cmd);
    }

    /**
     * After SUCCESS, the cipher applies to every later send and receive.
     */
    private void onHandshakeSuccess(Cipher cipher) {
        handshakeStatus = HandshakeStatus.SUCCESS;
        mCipher = cipher;
        handshake = null;
    }

    /**
     * Drops the link. onDeviceDisconnected and internalDisconnect then report -6.
     */
    private void onHandshakeFailed() {
        handshakeStatus = HandshakeStatus.FAILURE;
        mCipher = null;
        handshake = null;
        internalDisconnect();
    }

    /**
     * Ends the handshake without a cipher. Traffic stays plaintext, and events start being
     * dispatched.
     */
    private void markHandshakeUnsupported() {
        handshakeStatus = HandshakeStatus.UNSUPPORTED;
        mCipher = null;
        handshake = null;
    }

    private boolean isHandshakeEnd() {
        return handshakeStatus != HandshakeStatus.NONE && handshakeStatus != HandshakeStatus.HANDSHAKING;
    }

    private boolean isHandshakeFailure() {
        return handshakeStatus == HandshakeStatus.FAILURE;
    }

    /**
     * True once the handshake ended in SUCCESS or FAILURE. UNSUPPORTED gives false; it covers a
     * key 0 answer, a timeout or a skipped handshake.
     */
    public boolean isHandshakeSupported() {
        return handshakeStatus == HandshakeStatus.SUCCESS || handshakeStatus == HandshakeStatus.FAILURE;
    }

    /**
     * False while there is no TX characteristic. Otherwise it requires device type other than 3
     * and the device's own flag.
     */
    public boolean isAuthenticationSupported() {
        synchronized (Conn.this) {
            if (tx == null) return false;
        }
        return leDevice.getDeviceType() != 3 && leDevice.boundAuthIfSupported();
    }

    private void dispatchPairStateCallback(final int pairState) {
        if (callback != null) {
            postOnMain(new Runnable() {
                public void run() {
                    callback.onPairState(Conn.this, pairState);
                }
            });
        }
    }

    private void dispatchConnectionStateCallback(final State state, final int status) {
        dispatchConnectionStateCallback(state, status, status);
    }

    /**
     * DISCONNECTED also unregisters the bond receiver. With no callback it closes the manager too,
     * since nothing could react. User callbacks are always posted to the main thread.
     */
    private void dispatchConnectionStateCallback(final State state, final int reason/*onDisconnected*/, final int status) {
        if (state == State.DISCONNECTED) {
            final boolean _close = callback == null;

            runOnBt(() -> {
                unregisterReceiver();
                if (_close) closeImmediately();
            });
        }

        if (callback != null) {
            postOnMain(new Runnable() {
                public void run() {
                    switch (state) {
                        case DISCONNECTED:
                            callback.onDisconnected(Conn.this, reason, status);
                            break;
                        case DISCONNECTING:
                            callback.onDisconnecting(Conn.this, status);
                            break;
                        case CONNECTED:
                            callback.onConnected(Conn.this, status);
                            break;
                        case CONNECTING:
                            callback.onConnecting(Conn.this, status);
                            break;
                    }
                }
            });
        }
    }

    private enum State {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED,
    }

    /**
     * Acts only while it is still the pending delayed disconnect, then calls the public
     * disconnect(), which posts to the other looper.
     */
    private class DelayDisconnectRunnable implements Runnable {
        public void run() {
            if (this != mDelayDisconnectRunnable) return;
            disconnect();
        }
    }

    private class DelayCloseRunnable implements Runnable {
        public void run() {
            if (this != mDelayCloseRunnable) return;
            close();
        }
    }

    /**
     * Follows the handshake request as it is written and the reply as it is read. Once the request
     * is fully sent, it holds initialSecret, token and a type-1 cipher built from initialSecret,
     * which is used to read the reply. onEnd then builds the session cipher.
     */
    private static class Handshake {
        private final FunDoPkt req;
        private FunDoPkt rsp;
        private final byte[] reqFirstChunk;
        private byte[] initialSecret, token;
        private Cipher cipher;

        Handshake(FunDoPkt pkt, byte[] first) {
            req = pkt;
            reqFirstChunk = first;
            Log.v(TAG, "Handshake: FF00...");
        }

        /**
         * The first chunk is the one the request packet was parsed from; later chunks are appended
         * to it.
         */
        private boolean onDataSent(byte[] data) {
            // the first chunk is already part of req; later chunks are appended
            if (data == reqFirstChunk) {
                return onDataSent();
            } else {
                req.append(data);
                return onDataSent();
            }
        }

        /**
         * Returns true while more request bytes are expected, and once secret and token are
         * extracted. Returns false when the complete payload is under 32 bytes.
         */
        private boolean onDataSent() {
            if (req.getPayload().length < req.getLenOfValue()) {
                return true;
            } else {
                byte[] bytes = req.getPayload();
                if (bytes.length >= 32) {
                    initialSecret = new byte[16];
                    token = new byte[16];
                    System.arraycopy(bytes, 0, initialSecret, 0, initialSecret.length);
                    System.arraycopy(bytes, 16, token, 0, token.length);

                    try {
                        // If this throws, cipher stays null and onDataReceived passes all data
                        // through unchanged.
                        cipher = Cipher.newInstance(1, initialSecret);
                    } catch (Exception e) {
                        Log.v(TAG, "Handshake: FF00 send: Cipher.newInstance(" + 1 + "): " + Utils.getThrowableMessage(e), e);
                    }
                    return true;
                }
                return false;
            }
        }

        /**
         * Returns the complete reply packet, or true while more is needed. It returns false on a
         * decrypt error once the reply has begun, and the raw data when that data is not part of
         * the handshake.
         */
        private Object onDataReceived(byte[] data) {
            Object rt = data;

            if (cipher == null) return data;

            byte[] plaintext = null;
            try {
                plaintext = cipher.decrypt(data);
            } catch (Throwable e) {
                // Before the reply starts, a decrypt error is tolerated, because the reply may
                // arrive unencrypted.
                if (rsp != null) {
                    Log.w(TAG, "Handshake: FF00 recv: Cipher.decrypt: " + Utils.getThrowableMessage(e), e);
                    return false;
                }
            }

            if (rsp == null) {
                // the response may also arrive unencrypted
                if (plaintext == null || plaintext.length == 0 || plaintext[0] != (byte) 0xBA) {
                    // Neither the decrypted nor the raw bytes start with the packet marker, so
                    // this is not a handshake reply.
                    if (data[0] != (byte) 0xBA) return data;
                    plaintext = data;
                }
                try {
                    // A packet of another type throws ClassCastException and is ignored, so the
                    // raw data is returned.
                    FunDoPkt pkt = (HandshakePkt) FunDoPkt.Factory.valueOf(plaintext);
                    if (req.isResponseBy(pkt)) {
                        rsp = pkt;
                        if (pkt.getPayload().length >= rsp.getLenOfValue()) {
                            return rsp;
                        }
                        // The reply header arrived but its payload is still short. Later
                        // notifications are appended below.
                        rt = true;
                    }
                } catch (Throwable ignored) {
                }
                return rt;
            }

            // Continuation bytes are decrypted and appended. A decrypt error at this stage has
            // already returned false above.
            rsp.append(plaintext);
            if (rsp.getPayload().length >= rsp.getLenOfValue()) {
                return rsp;
            }
            return true;
        }

        /**
         * Decides the outcome from the complete reply. Key 0 means the peer does not support
         * encryption. Key 1 needs at least 33 bytes: the first 16 XORed with initialSecret form
         * the IV, byte 16 picks the cipher type, and bytes 17-32 must decrypt to the token sent.
         * Anything else fails.
         */
        HandshakeStatus onEnd(FunDoPkt data) {
            // For a packet whose command is not 0xFF there is no outcome, and the handshake
            // continues.
            if (data.getCmd() != 0xFF) return null;
            if (data.getKey() == 0x00) {
                Log.v(TAG, "Handshake: FF00 end: unsupported");
                return HandshakeStatus.UNSUPPORTED;
            }

            if (data.getKey() == 0x01) {
                byte[] value = data.getPayload();
                if (value.length < 16 + 1 + 16) {
                    Log.e(TAG, "Handshake: FF00 end: invalid response");
                    return HandshakeStatus.FAILURE;
                }

                byte[] iv = new byte[16];
                System.arraycopy(value, 0, iv, 0, iv.length);
                iv = Cipher.xor(initialSecret, iv);
                try {
                    cipher = Cipher.newInstance(value[16] & 0xFF, iv);
                } catch (Exception e) {
                    Log.v(TAG, "Handshake: FF00 end: Cipher.newInstance(" + (value[16] & 0xFF) + "): " + Utils.getThrowableMessage(e), e);
                }
                byte[] cipherToken = new byte[this.token.length];
                System.arraycopy(value, 16 + 1, cipherToken, 0, cipherToken.length);
                byte[] token = new byte[]{}; // token == decrypted_cipherToken
                try {
                    if (cipher != null) token = cipher.decrypt(cipherToken);
                } catch (Exception e) {
                    Log.v(TAG, "Handshake: FF00 end: Cipher.decrypt: " + Utils.getThrowableMessage(e), e);
                }

                // If no cipher could be built, token stays empty, so this comparison fails and the
                // handshake fails.
                if (Arrays.equals(this.token, token)) {
                    Log.v(TAG, "Handshake: FF00 end: success");
                    return HandshakeStatus.SUCCESS;
                } else {
                    Log.e(TAG, "Handshake: FF00 end: token error");
                    return HandshakeStatus.FAILURE;
                }
            }

            Log.e(TAG, "Handshake: FF00 end: invalid response");
            return HandshakeStatus.FAILURE;
        }
    }

    /**
     * One write unit. origin is the plaintext slice used in logs; toWrite holds the bytes actually
     * written, which onDataSent matches against.
     */
    private static class WriteChunk {
        byte[] origin;
        byte[] toWrite;

        WriteChunk(byte[] origin, byte[] toWrite) {
            this.origin = origin;
            this.toWrite = toWrite;
        }
    }

    /**
     * Posted on the other looper by refreshCmdTimer and removed by stopCmdTimer. Each command owns
     * one instance.
     */
    private class CmdTimer implements Runnable {
        private final Cmd mCmd;

        private CmdTimer(Cmd cmd) {
            this.mCmd = cmd;
        }

        public void run() {
            onCmdTimeout(mCmd);
        }
    } // end-class

    /**
     * Creates the flash-data pusher on first use, bound to the other looper, then starts a push.
     * The pusher also sees events, disconnects and command starts through the hooks below.
     */
    public PushFlashDataController pushFlashData(int type, int subType, InputStream stream, boolean resume,
                                                 long offset, Integer width, Long imageId, PushFlashDataCallback callback, boolean force) throws IllegalStateException {
        if (mFlashDataPush == null) {
            synchronized (this) {
                if (mFlashDataPush == null) {
                    mFlashDataPush = new PushFlashData(Conn.this, otherHandler.getLooper());
                }
            }
        }

        return mFlashDataPush.push(type, subType, stream, resume, offset, width, imageId, callback, force);
    }

    /**
     * True means the pusher consumed the packet, so the user does not receive it.
     */
    private boolean pushFlashDataOnEvent(FunDoPkt pkt) {
        if (mFlashDataPush == null) return false;
        return mFlashDataPush.onReceiveFunDoPkt(pkt);
    }

    private void pushFlashDataOnDisconnected() {
        if (mFlashDataPush != null) {
            mFlashDataPush.onDisconnected();
        }
    }

    private void pushFlashDataMaybeInterrupted(Cmd cmd) {
        if (mFlashDataPush == null) return;
        mFlashDataPush.maybeInterrupted(cmd);
    }

    /**
     * Creates the clock-dial pusher lazily, in the same way as pushFlashData.
     */
    public ClockDialPushController pushClockDial(Integer clockId, InputStream binary, boolean resume, Bitmap pic, Bitmap step1Pic,
                                                 boolean compress, boolean showStep1, ClockDialPushCallback startCallback, boolean supportPreview, String fontUrl, String backgroundImgUrl) throws IllegalStateException {
        if (mClockDialPush == null) {
            synchronized (this) {
                if (mClockDialPush == null) {
                    mClockDialPush = new ClockDialPush(Conn.this, otherHandler.getLooper());
                }
            }
        }

        return mClockDialPush.push(clockId, binary, resume, pic, step1Pic, compress, showStep1, startCallback, supportPreview, fontUrl, backgroundImgUrl);
    }

    /**
     * The font and background URLs are used only when the pusher is first created. Later calls
     * reuse that pusher with the first URLs.
     */
    public WatchFacePushController pushWatchFace(Integer clockId, InputStream binary, boolean resume, Bitmap[] pic, Bitmap step1Pic,
                                                 boolean compress, boolean showStep1, WatchFacePushCallback startCallback, boolean supportPreview, String fontUrl, String backgroundImgUrl) throws IllegalStateException {
        if (mWatchFacePusher == null) {
            synchronized (WatchFacePusher.class) {
                if (mWatchFacePusher == null) {
                    mWatchFacePusher = new WatchFacePusher(Conn.this, fontUrl, backgroundImgUrl, otherHandler.getLooper());
                }
            }
        }

        return mWatchFacePusher.push(clockId, binary, resume, pic, step1Pic, compress, showStep1, startCallback, supportPreview);
    }

    public int getMinLogPriority() {
        return 2; // verbose
    }

    /**
     * User callbacks. All but onSeriesNumberGot are delivered on the main thread.
     */
    public interface Callback {
        void onPairState(Conn conn, int pairState);

        void onConnecting(Conn conn, int status);

        void onConnected(Conn conn, int status);

        void onDisconnecting(Conn conn, int status);

        void onDisconnected(Conn conn, int reason, int status);

        void onSeriesNumberGot(Conn conn, int seriesNumber);

        void onData(Conn conn, byte[] bytes);

        void onEvent(Conn conn, Pkt pkt);
    }
}
