/*
 * Drives one Bluetooth LE GATT link for the physical layer: open connects to the address in the
 * link parameters, init starts service discovery, initTxRx finds the TX and RX characteristics and
 * enables notifications on RX, and write sends bytes through TX. Most operations after connecting
 * are queued as GattTask objects and run one at a time: addTask enqueues, runNextTask starts the
 * head under a timeout timer, and each GATT completion callback either posts runNextTask to the
 * main looper or retries and reports failure. mFlowLock guards the queue, running task, timers and
 * scan flag, and closeGatt drops the handle together with every pending task. A separate LE scan,
 * begun by startCheckConnectable, watches for the target device and tells listeners when it can be
 * reconnected.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GattController extends AbstractPhysical {

    private static final String TAG = "GattController";
    /**
     * Handed to connectGatt in doConnect.
     */
    Context mContext;

    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT handle: doConnect replaces it and closeGatt sets it to null, so it is null
     * before the first open and after any disconnect.
     */
    BluetoothGatt mGatt;
    /**
     * Set by open; isOpened and most public methods read the link address from it, so open must
     * have run before they are called.
     */
    GattLinkParam mGattLinkParam;
    /**
     * Found by GattInitThread; write() sends to this one, so it must be set before data is
     * written, because writeCharacteristic reads its UUID for logging.
     */
    BluetoothGattCharacteristic mTxCharacteristic = null;
    /**
     * Found by GattInitThread and the characteristic on which GattInitThread queues notification
     * enabling.
     */
    BluetoothGattCharacteristic mRxCharacteristic = null;
    boolean mIsConnected = false;
    /**
     * True from startCheckConnectable until stopCheckConnectable; it blocks a second scan start
     * and lets the delayed start see that a stop came first.
     */
    boolean mIsScaning = false;

    /**
     * Guards mTaskQueue, mRunningTask, both timers and mIsScaning, which are touched from GATT
     * callbacks, Timer threads and the main looper.
     */
    private Object mFlowLock = new Object();
    /**
     * Completion callbacks post runNextTask here so the next GATT request starts on the main
     * looper instead of inside the callback.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    // each link keeps its own listeners, so a new link's state machine hears its own events and an
    // earlier link's does not
    private GattListenerMgr mGattListenerMgr = new GattListenerMgr();
    private ConcurrentLinkedQueue<GattTask> mTaskQueue = new ConcurrentLinkedQueue<GattTask>();
    /**
     * Null means idle: addTask starts a task at once only in that case, otherwise the completion
     * of this one starts it.
     */
    private GattTask mRunningTask = null;
    /**
     * Timeout timer for the running task; it is replaced on each attempt and cancelled when the
     * next task starts or retries run out.
     */
    private Timer mTaskTimer = null;
    /**
     * Fires ScanTimeoutTask after SCAN_TIMEOUT_MS unless stopCheckConnectable cancels it first.
     */
    private Timer mScanTimer = null;
    private final int SCAN_TIMEOUT_MS = 240000; // 4 minutes
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Last state accepted from onConnectionStateChange; the callback methods are synchronized,
        // so reads and writes of it do not interleave.
        private int currentState = BluetoothProfile.STATE_DISCONNECTED;

        // Connection changes are not queued tasks: they notify listeners directly, and a
        // disconnect also tears down the handle and queue.
        @Override
        public synchronized void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String _bdName = gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName + "(" +  _bdAddr +"): onConnectionStateChange, status = " + status + ", newState = " + newState );

            // Repeated successful reports of the same state are dropped, so listeners see each
            // connect or disconnect once per change; a report with an error status still goes on.
            // This value starts as disconnected and is never reset, so the first connected report
            // after a reconnect still counts as a change.
            if (currentState == newState && status == BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            currentState = newState;

            // closeGatt runs before listeners hear of the disconnect, so by then mGatt is null and
            // the queue is empty.
            if (newState == BluetoothProfile.STATE_DISCONNECTED)  {
                closeGatt();
                mGattListenerMgr.onGattDisconnected(gatt);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGattListenerMgr.onGattConnected(gatt);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // runTaskRetry returns false when nothing is running or the retry limit is
                // reached; only then is the failure reported and the link closed.
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                    if (newState == BluetoothProfile.STATE_DISCONNECTED)  {
                        mGattListenerMgr.onGattDisconnected(gatt);
                    }
                }
            }
        }

        // Discovery may come from init or discoverServices outside the queue, yet success still
        // posts runNextTask, so queued work added meanwhile gets started.
        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String _bdName =gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName +"(" + _bdAddr + "): onServicesDiscovered, status = "+status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                }
            } else {
                // Listeners hear of the discovery before the next queued task is started.
                mGattListenerMgr.onGattServicesDiscovered(gatt, status);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        // Notifications go straight to listeners without touching the queue, so they arrive even
        // while a task is running.
        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String _bdName = gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName + "(" + _bdAddr +"): onCharacteristicChanged, characteristic UUID = " + characteristic.getUuid().toString());
            mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);
        }

        // Success reports the negotiated mtu, which can differ from the value requested in setMtu.
        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            String _bdName = gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName + "(" + _bdAddr +"): onMtuChanged, status = " + status + ", mtu = " + mtu);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                }
            } else {
                mGattListenerMgr.onGattMtuChanged(gatt, mtu, status);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        // A successful read only moves the queue on; no listener event is raised for the read
        // value here.
        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String _bdName =gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName +"(" + _bdAddr + "): onCharacteristicRead, characteristic UUID = " + characteristic.getUuid().toString() + ", status = " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                }
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        // A successful write moves the queue on without a listener event; failures follow the same
        // retry-then-close path as the other callbacks.
        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String _bdName =gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName +"(" + _bdAddr + "): onCharacteristicWrite, characteristic UUID = " + characteristic.getUuid().toString() + ", status = " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                }
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            String _bdName =gatt.getDevice().getName();
            String _bdAddr = gatt.getDevice().getAddress();
            gLogger.d(TAG, _bdName +"(" + _bdAddr + "): onDescriptorWrite, descriptor UUID = " + descriptor.getUuid().toString() + ", status = " + status);
            // Status 0x0D is handled the same way as GATT_SUCCESS here, so both report the
            // notification change and advance the queue.
            if (status != BluetoothGatt.GATT_SUCCESS && status != 0x0D) {
                if (runTaskRetry() == false) {
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();
                }
            } else {
                // The characteristic and state come from the running task's notification
                // parameters, so this branch needs mRunningTask to be the set-notification task
                // that wrote the descriptor.
                mGattListenerMgr.onGattNotificationStateChanged(
                        gatt,
                        mRunningTask.getNotificationParam().getTargetCharacteristic(),
                        mRunningTask.getNotificationParam().getTargetState(),
                        status
                );

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

    };

    /**
     * Used while startCheckConnectable's scan runs to spot the target device advertising again.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getName() == null) {
                        gLogger.d(TAG, "Scanned LE Device: Unknown device, " + device.getAddress());
                    } else {
                        gLogger.d(TAG, "Scanned LE Device: " + device.getName() + ", " + device.getAddress());
                    }


                    // A device matches by its address or by a scan record whose bytes equal the
                    // stored one exactly.
                    if (device.getAddress().equals(mGattLinkParam.getLinkAddress())
                            || Arrays.equals(scanRecord, mGattLinkParam.getScanRecord()) ) {
                        // Stopping first also cancels the scan timer, so ScanTimeoutTask cannot
                        // report a failure after a match.
                        stopCheckConnectable();
                        gLogger.d(TAG, "target bdAddr= " + device.getAddress());

                        // Listeners get onGattReadyToReconnect 1000 ms after the match, on the
                        // main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGattListenerMgr.onGattReadyToReconnect(device.getAddress());
                            }
                        }, 1000);
                    }
                }
            };

    /**
     * Only the BluetoothManager is fetched here; the adapter is taken in open.
     */
    public GattController(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Returns 3001 for a null parameter, a missing adapter or address, or an unknown device, 3003
     * when the address is already connected, and otherwise doConnect's code; 0 means the connect
     * was requested, and the result comes through onConnectionStateChange.
     */
    @Override
    public int open(LinkParam linkParam) {
        gLogger.d(TAG, "open()");

        if (linkParam == null) {
            gLogger.e(TAG, "linkParam is invalid");
            return 3001;
        }
        // The parameter must be a GattLinkParam, otherwise the cast throws ClassCastException.
        mGattLinkParam = (GattLinkParam) linkParam;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String _targetAddress = mGattLinkParam.getLinkAddress();
        if (mBluetoothAdapter == null || _targetAddress == null) {
            gLogger.e(TAG, "BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        if (mGatt != null) {
            if (isOpened() == true) {
                gLogger.d(TAG, _targetAddress + " is already connected!");
                return 3003;
            } else {
                // A leftover handle that is no longer connected is closed first, which also
                // empties the task queue.
                closeGatt();
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(_targetAddress);
        if (device == null) {
            gLogger.e(TAG, "Device not found.  Unable to connect.");
            return 3001;
        }

        // The connect goes straight through doConnect and is not put in the task queue.
        GattTask connectTask = GattTask.createConnectTask(device);
        connectTask.setTimeoutMs(10000);
        return doConnect(connectTask.getConnectParam());
    }

    /**
     * Starts discovery directly rather than as a queued task; returns doDiscoverServices' code, 0
     * when the stack accepted the request.
     */
    @Override
    public int init() {
        return doDiscoverServices();
    }

    /**
     * The disconnect is queued, so tasks already waiting run first; the handle is closed later
     * when the disconnected state arrives. Returns 3002 when not connected.
     */
    @Override
    public int close() {
        gLogger.d(TAG, "close()");

        if (isOpened() == false) {
            gLogger.d(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return 3002;
        }

        addTask(GattTask.createDisconnectTask(mGatt));
        return 0;
    }

    /**
     * Asks BluetoothManager for the system's GATT state of the stored address rather than using
     * the state tracked in the callback, so it needs open to have set the adapter and parameters.
     */
    @Override
    public boolean isOpened() {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mGattLinkParam.getLinkAddress());
        if (device == null) {
            gLogger.w(TAG, "Device not found.");
            return false;
        }

        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Returns 0 once the write is queued or 3002 when not connected; the transfer itself finishes
     * in onCharacteristicWrite.
     */
    @Override
    public int write(byte[] data) {
        return writeCharacteristic(mTxCharacteristic, data);
    }

    /**
     * The flag is set at once but the scan starts 1000 ms later, and only if stopCheckConnectable
     * did not clear the flag in between; listeners get onGattWaitingReady only when the scan
     * actually started.
     */
    @Override
    public void startCheckConnectable() {
        synchronized (mFlowLock) {
            if (mIsScaning == false) {
                mIsScaning = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mFlowLock) {
                            if (mIsScaning == false) {
                                return;
                            }
                            gLogger.d(TAG, "startLeScan");
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                            mScanTimer = new Timer();
                            mScanTimer.schedule(new ScanTimeoutTask(), SCAN_TIMEOUT_MS);
                        }

                        mGattListenerMgr.onGattWaitingReady();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Does nothing unless a scan was requested, so calling it twice or with no scan running is
     * harmless.
     */
    @Override
    public void stopCheckConnectable() {
        synchronized (mFlowLock) {
            if (mIsScaning) {
                gLogger.d(TAG, "stopLeScan");
                mIsScaning = false;
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Listeners are kept under a string key, and the same key is used to remove them.
     */
    public void addGattStateListener(String key, GattListener listener) {
        mGattListenerMgr.addListener(key, listener);
    }

    public void removeGattStateListener(String key) {
        mGattListenerMgr.removeListener(key);
    }

    /**
     * Rejects characteristics without PROPERTY_NOTIFY; true only means the task was queued, and
     * the outcome arrives through onGattNotificationStateChanged or onGattFailed.
     */
    public synchronized boolean setNotification(BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        gLogger.d(TAG, "setNotification(), charUUID= " + characteristic.getUuid().toString() +", isEnabled=" + isEnabled);
        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            gLogger.e(TAG, "Cannot find PROPERTY_NOTIFY");
            return false;
        }

        addTask(GattTask.createSetNotificationTask(mGatt, characteristic, isEnabled));
        return true;
    }

    /**
     * True means the request was queued; the negotiated value arrives through onGattMtuChanged.
     */
    public synchronized boolean setMtu(int mtu) {
        gLogger.d(TAG, "setMtu(), mtu= " + mtu);
        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        addTask(GattTask.createSetMtuTask(mGatt, mtu));
        return true;
    }

    /**
     * Queued like the other requests; true only means it was added to the queue.
     */
    public synchronized boolean setConnectionPriority(int connectionPriority) {
        gLogger.d(TAG, "setConnectionPriority(), priority= " + connectionPriority);
        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        addTask(GattTask.createSetConnectionPriorityTask(mGatt, connectionPriority));
        return true;
    }

    /**
     * Calls the stack directly, bypassing the queue, and returns whether it accepted the request.
     */
    public synchronized boolean discoverServices() {
        gLogger.d(TAG, "discoverServices()");

        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        gLogger.d(TAG, "Attempting to start service discovery");
        return mGatt.discoverServices();
    }

    /**
     * True means the read was queued; the result is handled in onCharacteristicRead.
     */
    public synchronized boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        gLogger.d(TAG, "readCharacteristic()");

        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        addTask(GattTask.createReadCharacteristicTask(mGatt, characteristic));
        return true;
    }

    /**
     * Returns 0 once queued, 3002 when the address is not connected.
     */
    public synchronized int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        gLogger.d(TAG, "writeCharacteristic, charUUID= " + characteristic.getUuid().toString() +", data= "+ Converter.byte2HexStr(data));

        if(isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return 3002;
        }

        addTask(GattTask.createWriteCharacteristicTask(mGatt, characteristic, data));
        return 0;
    }

    /**
     * Returns null when not connected; otherwise the services known from the last discovery, empty
     * if none has run.
     */
    public synchronized List<BluetoothGattService> getSupportedGattServices() {
        gLogger.d(TAG, "getSupportedGattServices()");
        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return null;
        }

        return mGatt.getServices();
    }

    /**
     * Service UUIDs are compared as strings ignoring case; if several services match, the last one
     * in the list is used. Returns null when not connected, the service is absent or the
     * characteristic is absent, and a malformed charUUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public synchronized BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charUUID){
        gLogger.d(TAG, "getCharacteristic, serviceUUID= " + serviceUUID +", charUUID= "+ charUUID);

        if (isOpened() == false) {
            gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
            return null;
        }

        BluetoothGattService targetService = null;
        List<BluetoothGattService> gattServices = mGatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            if (gattService != null && gattService.getUuid() != null) {
                if (serviceUUID.equalsIgnoreCase(gattService.getUuid().toString())) {
                    targetService = gattService;
                }
            }
        }
        if (targetService == null) {
            gLogger.e(TAG, "targetService is null");
            return null;
        }

        return targetService.getCharacteristic(UUID.fromString(charUUID));
    }

    /**
     * Reads mGatt's services at call time, so it must come after a successful discovery and while
     * mGatt is set; the lookup and notification setup run on a new thread.
     */
    public synchronized void initTxRx() {
        GattInitThread gattInitThread = new GattInitThread(mGatt.getServices());
        gattInitThread.start();
    }

    /**
     * Starts the task right away only when nothing is running; otherwise it waits for the running
     * task's completion callback.
     */
    private void addTask(GattTask task) {
        synchronized (mFlowLock) {
            mTaskQueue.offer(task);

            if(mRunningTask == null) {
                runNextTask();
            }
        }
    }

    /**
     * Cancels the previous task's timer, then starts the head of the queue; an empty queue leaves
     * mRunningTask null so the next addTask starts at once.
     */
    private void runNextTask() {
        synchronized (mFlowLock) {
            if(mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }

            mRunningTask = mTaskQueue.poll();
            if(mRunningTask == null) {
                //Task queue is empty!
                return;
            }

            // A task the stack refuses is reported with GATT_FAILURE and the queue moves on, so
            // with a write then a read queued and the write refused, the read starts immediately.
            if (execTask(mRunningTask) == false) {
                mGattListenerMgr.onGattFailed(mRunningTask.getGatt(), mRunningTask.getType().toString(), BluetoothGatt.GATT_FAILURE);
                runNextTask();
            }
        }
    }

    /**
     * Returns false, cancelling the timeout, when nothing is running or its retry count equals its
     * maximum; otherwise it runs the same task again through execTask, which also restarts the
     * timer.
     */
    private boolean runTaskRetry() {
        synchronized (mFlowLock) {
            if (mRunningTask == null || mRunningTask.getRetryCount() == mRunningTask.getMaxRetryCount()) {
                if(mTaskTimer != null) {
                    mTaskTimer.cancel();
                    mTaskTimer = null;
                }
                return false;
            }
            return execTask(mRunningTask);
        }
    }

    /**
     * Runs on the Timer thread and only reports the timeout; the running task stays in place and
     * the queue is not advanced here.
     */
    class GattTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (mFlowLock) {
                //overtime
                if(mRunningTask != null) {
                    mGattListenerMgr.onGattTaskTimeout(mRunningTask.getGatt(), mRunningTask.getType().toString(), mRunningTask.getTimeoutMs());
                }
            }
        }
    }

    /**
     * Ends the scan and reports failure with no GATT handle, type "SCAN" and code 3001.
     */
    class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            stopCheckConnectable();
            mGattListenerMgr.onGattFailed(null, "SCAN", 3001);
        }
    }

    /**
     * A fresh timer is scheduled before each attempt, so first tries and retries each get the
     * task's full timeout. True only means the request was handed to the stack; an unknown type or
     * any exception gives false, which callers treat as a failed start.
     */
    private boolean execTask(GattTask task) {
        try {
            if (mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }
            mTaskTimer = new Timer();
            mTaskTimer.schedule(new GattTimeoutTask(), task.getTimeoutMs());

            switch (task.getType()) {
                // These three steps return int codes, where anything but 0 is turned into failure;
                // the other types return the stack's boolean directly.
                case CONNECT:
                    if (doConnect(task.getConnectParam()) != 0) {
                        return false;
                    }
                    break;

                case DISCONNECT:
                    if (doDisconnect(task.getGatt()) != 0) {
                        return false;
                    }
                    break;

                case DISCOVER_SERVICES:
                    if (doDiscoverServices() != 0) {
                        return false;
                    }
                    break;

                case SET_MTU:
                    return doSetMTU(task.getMtuParam());

                case SET_CONNECTION_PRIORITY:
                    return doSetConnectionPriority(task.getConnectionPriorityParam());

                case SET_NOTIFICATION:
                    return doSetNotification(task.getNotificationParam());

                case WRITE_CHARACTERISTIC:
                    return doWriteCharacteristic(task.getWriteCharacteristicParam());

                case READ_CHARACTERISTIC:
                    return doReadCharacteristic(task.getReadCharacteristicParam());

                case WRITE_DESCRIPTOR:
                    return doWriteDescriptor(task.getWriteDescriptorParam());

                default:
                    return false;
            }

        } catch (Exception e) {
            gLogger.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns 0 when connectGatt gave a handle and 3001 when it returned null; connection results
     * arrive through mGattCallback.
     */
    private int doConnect(ConnectParam connectParam) {

        gLogger.d(TAG, "Trying to connect gatt: " + connectParam.getTargetBtDevice().getAddress());

        // Stop scan hardware before do connect.
        stopCheckConnectable();

        // From Android M on the connection is forced onto the LE transport; autoConnect is false
        // in both calls.
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if(SDK_INT < Build.VERSION_CODES.M) {
            mGatt = connectParam.getTargetBtDevice().connectGatt(mContext, false, mGattCallback);
        } else {
            mGatt = connectParam.getTargetBtDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        if (mGatt == null) {
            gLogger.e(TAG, "connectGatt return null");
            return 3001;
        }

        return 0;
    }

    /**
     * Only requests the disconnect; the handle is closed when onConnectionStateChange reports the
     * disconnected state.
     */
    private int doDisconnect(BluetoothGatt gatt) {
        gLogger.d(TAG, "Trying to disconnect gatt: " + gatt.getDevice().getAddress());

        if (gatt != null) {
            gatt.disconnect();
        }

        return 0;
    }

    /**
     * Besides disconnecting and closing the handle, it drops the running task and every queued
     * one, so nothing pending runs against a closed link.
     */
    private void closeGatt() {
        gLogger.d(TAG, "closeGatt()");
        synchronized (mFlowLock) {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            mRunningTask = null;
            mTaskQueue.clear();
        }
    }

    /**
     * Returns 3002 when there is no handle or the link is not connected and 3011 when the stack
     * refuses discovery; success is reported in onServicesDiscovered.
     */
    private int doDiscoverServices() {
        gLogger.d(TAG, "doDiscoverServices()");
        if (mGatt == null) {
            gLogger.e(TAG, "gatt is null");
            return 3002;
        }

        if (isOpened() == false) {
            gLogger.e(TAG, "gatt is not connected");
            return 3002;
        }

        gLogger.d(TAG, "discoverServices: " + mGatt.getDevice().getAddress());
        if (mGatt.discoverServices() == false) {
            return 3011;
        }

        return 0;
    }

    /**
     * Needs Lollipop or later; true means the request was made and the result arrives in
     * onMtuChanged.
     */
    private boolean doSetMTU(MtuParam mtuParam) {
        gLogger.d(TAG, "doSetMTU()");
        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        } else if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gLogger.e(TAG, "requestMtu is only supported after the Android version-LOLLIPOP");
            return false;
        }

        mGatt.requestMtu( mtuParam.getTargetMTU());
        return true;
    }

    /**
     * Needs Lollipop or later; true means the priority request was made.
     */
    private boolean doSetConnectionPriority(ConnectionPriorityParam connectionPriorityParam) {
        gLogger.d(TAG, "doSetConnectionPriority()");
        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        } else if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gLogger.e(TAG, "requestMtu is only supported after the Android version-LOLLIPOP");
            return false;
        }

        mGatt.requestConnectionPriority( connectionPriorityParam.getTargetConnectionPriority());
        return true;
    }

    /**
     * Enabling takes two steps: local notification routing, then a write of the characteristic's
     * configuration descriptor with the enable or disable value; completion arrives in
     * onDescriptorWrite.
     */
    private boolean doSetNotification(NotificationParam notificationParam) {
        gLogger.d(TAG, "doSetNotification()");

        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        }

        boolean ret = mGatt.setCharacteristicNotification(notificationParam.getTargetCharacteristic(), notificationParam.getTargetState());
        if (ret == false) {
            gLogger.e(TAG, "setCharacteristicNotification return false");
            return false;
        }

        // Fails when the characteristic has no descriptor with
        // UuidTable.SPEC_GATT_DESCRIPTOR_UUID.
        BluetoothGattDescriptor descriptor = notificationParam.getTargetCharacteristic().getDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID);
        if(descriptor == null) {
            gLogger.e(TAG, "getDescriptor return null");
            return false;
        }
        descriptor.setValue(notificationParam.getTargetState() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // The parent's write type is switched to WRITE_TYPE_DEFAULT for the descriptor write and
        // restored once the write is accepted.
        BluetoothGattCharacteristic parent = descriptor.getCharacteristic();
        int originalWriteType = parent.getWriteType();
        parent.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        ret = mGatt.writeDescriptor(descriptor);
        if (ret == false) {
            gLogger.e(TAG, "writeDescriptor return false");
            return false;
        }
        parent.setWriteType(originalWriteType);

        return true;
    }

    /**
     * The characteristic is written with its own current write type; a refused setValue fails the
     * task before anything is sent.
     */
    private boolean doWriteCharacteristic(WriteCharacteristicParam writeCharacteristicParam) {

        gLogger.d(TAG, "doWriteCharacteristic()");
        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = writeCharacteristicParam.getTargetCharacteristic();
        boolean ret = characteristic.setValue(writeCharacteristicParam.getTargetData());
        if(ret == false) {
            gLogger.e(TAG, "characteristic.setValue return false");
            return false;
        }

        ret = mGatt.writeCharacteristic(characteristic);

        return ret;
    }

    /**
     * True means the stack accepted the read; the value arrives in onCharacteristicRead.
     */
    private boolean doReadCharacteristic(ReadCharacteristicParam readCharacteristicParam) {
        gLogger.d(TAG, "doReadCharacteristic()");

        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        }
        BluetoothGattCharacteristic characteristic = readCharacteristicParam.getTargetCharacteristic();
        return mGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the value to the descriptor with the given UUID, then also issues writeCharacteristic
     * on the same characteristic and returns that second result.
     */
    private boolean doWriteDescriptor(WriteDescriptorParam writeDescriptorParam) {
        gLogger.d(TAG, "doWriteDescriptor()");
        if (isOpened() == false) {
            gLogger.e(TAG, "GATT is not connected");
            return false;
        }
        BluetoothGattCharacteristic characteristic = writeDescriptorParam.getTargetCharacteristic();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(writeDescriptorParam.getTargetUuid());
        if(descriptor == null) {
            gLogger.e(TAG, "getDescriptor return null");
            return false;
        }
        descriptor.setValue(writeDescriptorParam.getTargetValue());

        BluetoothGattCharacteristic parent = descriptor.getCharacteristic();
        int originalWriteType = parent.getWriteType();
        parent.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean ret = mGatt.writeDescriptor(descriptor);
        if (ret == false) {
            gLogger.e(TAG, "writeDescriptor return false");
            return false;
        }
        parent.setWriteType(originalWriteType);

        ret = mGatt.writeCharacteristic(characteristic);
        return ret;
    }

    /**
     * Holds the service list taken when initTxRx was called.
     */
    class GattInitThread extends Thread {
        final List<BluetoothGattService> mGattServices;

        public GattInitThread(List<BluetoothGattService> gattServices) {
            super();
            mGattServices = gattServices;
        }

        /**
         * Reports code 3010 when TX or RX is missing or the RX notification cannot be queued; on
         * success the outcome comes later through onGattNotificationStateChanged.
         */
        @Override
        public void run() {
            gLogger.d(TAG, "GattInitThread is running");

            /* Initial TX / RX characteristic */
            boolean isTxRxCharcFound = isTxRxCharcFound(mGattServices);
            if ( isTxRxCharcFound == false ) {
                gLogger.e(TAG, "failed in isTxRxCharcFound");
                mGattListenerMgr.onGattFailed(mGatt, null, 3010);
                return;
            }

            boolean hasNotifyFailed = (!setNotification(mRxCharacteristic, true));
            if (hasNotifyFailed) {
                gLogger.e(TAG, "failed in setNotification");
                mGattListenerMgr.onGattFailed(mGatt, null, 3010);
            }
        }

        /**
         * Scans services matching the configured service UUID and records TX and RX
         * characteristics, the last match winning. Because of the else-if, TX and RX UUIDs that
         * are equal set only TX, so the result is false; the fields are assigned even when the
         * result is false.
         */
        private boolean isTxRxCharcFound(List<BluetoothGattService> gattServices) {
            boolean foundTxCharac = false;
            boolean foundRxCharac = false;

            for (BluetoothGattService iBluetoothGattService : gattServices) {
                if (iBluetoothGattService.getUuid().equals(mGattLinkParam.getServiceUUID())) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = iBluetoothGattService.getCharacteristics();
                    for (BluetoothGattCharacteristic iBluetoothGattCharacteristic : gattCharacteristics) {
                        UUID iCharUUID = iBluetoothGattCharacteristic.getUuid();
                        if (iCharUUID.equals(mGattLinkParam.getTxUUID())) {
                            gLogger.d(TAG, "Tx Characteristic found");
                            mTxCharacteristic = iBluetoothGattCharacteristic;
                            foundTxCharac = true;
                        } else if (iCharUUID.equals(mGattLinkParam.getRxUUID())) {
                            gLogger.d(TAG, "Rx Characteristic found");
                            mRxCharacteristic = iBluetoothGattCharacteristic;
                            foundRxCharac = true;
                        }
                    }
                }
            }
            return (foundTxCharac && foundRxCharac);
        }
    }
}
