/*
 * Runs one firmware update per intent on the IntentService worker thread. It opens the firmware
 * archive, then connects and discovers services, waiting on its own mLock for the GATT callbacks.
 * After that it hands the client to a KctDfuPreparer or to the implementation DfuServiceProvider
 * picks. mGattCallback keeps the connection state itself and forwards the operation callbacks to
 * whichever DfuCallback is in mDfuCallback, so that field must be set before the implementation
 * starts a GATT operation. Every failure path ends in terminateConnection or close, which release
 * the client and report the error.
 */
package com.obvelio.fundo.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvelio.fundo.dfu.internal.ArchiveInputStream;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the firmware of a device: each intent (see DfuServiceInitiator) connects to the device,
 * puts it into DFU mode over the KCT command service if asked and possible (KctDfuPreparer), then
 * lets the implementation DfuServiceProvider picks for the device upload the firmware zip. Progress,
 * errors and log lines go out as local broadcasts (DfuServiceListenerHelper); DfuServiceController
 * pauses, resumes and aborts through one.
 */
public abstract class DfuBaseService extends IntentService {
    private static final String TAG = "DfuBaseService";

    /**
     * Keys read from the start intent. restartService rewrites EXTRA_DEVICE_ADDRESS, and every
     * outgoing broadcast carries the current address under that same key.
     */
    static final String EXTRA_DEVICE_ADDRESS = "com.obvelio.fundo.dfu.extra.EXTRA_DEVICE_ADDRESS";
    static final String EXTRA_DEVICE_NAME = "com.obvelio.fundo.dfu.extra.EXTRA_DEVICE_NAME";
    static final String EXTRA_FILE_PATH = "com.obvelio.fundo.dfu.extra.EXTRA_FILE_PATH";
    static final String EXTRA_FILE_URI = "com.obvelio.fundo.dfu.extra.EXTRA_FILE_URI";
    static final String EXTRA_KEEP_BOND = "com.obvelio.fundo.dfu.extra.EXTRA_KEEP_BOND";
    static final String EXTRA_FOREGROUND = "com.obvelio.fundo.dfu.extra.EXTRA_FOREGROUND";
    static final String EXTRA_KCT_DFU_CMD = "com.obvelio.fundo.dfu.extra.EXTRA_KCT_DFU_CMD";
    static final String EXTRA_POSSIBLE_DEVICE_ADDRESSES = "com.obvelio.fundo.dfu.extra.EXTRA_POSSIBLE_DEVICE_ADDRESSES";
    static final String EXTRA_APP_DEVICE_ADDRESS = "com.obvelio.fundo.dfu.extra.EXTRA_APP_DEVICE_ADDRESS";
    static final String EXTRA_ISP_DEVICE_ADDRESS = "com.obvelio.fundo.dfu.extra.EXTRA_ISP_DEVICE_ADDRESS";
    static final String EXTRA_SCAN_TIMEOUT = "com.obvelio.fundo.dfu.extra.EXTRA_SCAN_TIMEOUT";

    static final String BROADCAST_PROGRESS = "com.obvelio.fundo.dfu.broadcast.BROADCAST_PROGRESS";
    static final String BROADCAST_ERROR = "com.obvelio.fundo.dfu.broadcast.BROADCAST_ERROR";
    static final String BROADCAST_LOG = "com.obvelio.fundo.dfu.broadcast.BROADCAST_LOG";
    /**
     * The one incoming action. Its EXTRA_ACTION holds ACTION_PAUSE, ACTION_RESUME or ACTION_ABORT.
     */
    static final String BROADCAST_ACTION = "com.obvelio.fundo.dfu.broadcast.BROADCAST_ACTION";
    static final String EXTRA_PROGRESS = "com.obvelio.fundo.dfu.extra.EXTRA_PROGRESS";
    static final String EXTRA_SPEED_B_PER_MS = "com.obvelio.fundo.dfu.extra.EXTRA_SPEED_B_PER_MS";
    static final String EXTRA_AVG_SPEED_B_PER_MS = "com.obvelio.fundo.dfu.extra.EXTRA_AVG_SPEED_B_PER_MS";
    static final String EXTRA_PART_CURRENT = "com.obvelio.fundo.dfu.extra.EXTRA_PART_CURRENT";
    static final String EXTRA_PARTS_TOTAL = "com.obvelio.fundo.dfu.extra.EXTRA_PARTS_TOTAL";
    static final String EXTRA_DFU_MODE_ADDRESS = "com.obvelio.fundo.dfu.extra.EXTRA_DFU_MODE_ADDRESS";
    static final String EXTRA_REBOOT_TIMEOUT = "com.obvelio.fundo.dfu.extra.EXTRA_REBOOT_TIMEOUT";
    static final String EXTRA_ERROR = "com.obvelio.fundo.dfu.extra.EXTRA_ERROR";
    static final String EXTRA_ERROR_TYPE = "com.obvelio.fundo.dfu.extra.EXTRA_ERROR_TYPE";
    static final String EXTRA_LOG_LEVEL = "com.obvelio.fundo.dfu.extra.EXTRA_LOG_LEVEL";
    static final String EXTRA_LOG_MESSAGE = "com.obvelio.fundo.dfu.extra.EXTRA_LOG_MESSAGE";
    static final String EXTRA_ACTION = "com.obvelio.fundo.dfu.extra.EXTRA_ACTION";
    static final int ACTION_PAUSE = 0;
    static final int ACTION_RESUME = 1;
    static final int ACTION_ABORT = 2;

    /** progress states; 0..100 is the percent of the current part */
    static final int PROGRESS_CONNECTING = -1;
    /**
     * The states are negative so they cannot be confused with a 0..100 percent value.
     */
    static final int PROGRESS_STARTING = -2;
    static final int PROGRESS_ENABLING_DFU_MODE = -3;
    static final int PROGRESS_DISCONNECTING = -5;
    static final int PROGRESS_COMPLETED = -6;
    static final int PROGRESS_ABORTED = -7;
    static final int PROGRESS_DFU_MODE_ADDRESS = -8;
    static final int PROGRESS_REBOOTING = -9;

    static final int LOG_LEVEL_VERBOSE = 1;
    static final int LOG_LEVEL_INFO = 5;
    static final int LOG_LEVEL_APPLICATION = 10;
    static final int LOG_LEVEL_WARNING = 15;

    /**
     * Numbers start at 4096, so they stay apart from GATT statuses, which are reported with
     * ERROR_TYPE_COMMUNICATION instead.
     */
    static final int ERROR_DEVICE_DISCONNECTED = 4096;
    static final int ERROR_FILE_NOT_FOUND = 4097;
    static final int ERROR_FILE_ERROR = 4098;
    static final int ERROR_FILE_INVALID = 4099;
    static final int ERROR_SERVICE_NOT_FOUND = 4102;
    /** set on the GATT status of a failed GATT operation */
    static final int ERROR_CONNECTION_MASK = 0x4000;

    /** the error is the project's own number */
    public static final int ERROR_TYPE_OTHER = 0;
    /** the error is the GATT status with which the connection failed or dropped */
    public static final int ERROR_TYPE_COMMUNICATION_STATE = 1;
    /** the error is the GATT status of a failed GATT operation */
    public static final int ERROR_TYPE_COMMUNICATION = 2;

    private static final String NOTIFICATION_CHANNEL_DFU = "dfu";
    private static final int NOTIFICATION_ID = 283;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Not the lock of BaseDfuImpl: this one serves connection, discovery and disconnection waits
     * on the worker thread.
     */
    private final Object mLock = new Object();
    /**
     * These fields are written on the GATT callback thread and read on the worker thread, hence
     * volatile.
     */
    private volatile int mConnectionState;
    private volatile int mConnectionStatus;
    private volatile boolean mServicesDiscovered;
    private volatile int mError;
    private volatile boolean mAborted;
    /**
     * Readers copy the field into a local before the null check, because the worker thread may
     * clear it at any moment.
     */
    private volatile DfuCallback mDfuCallback;
    private String mDeviceAddress;
    private List<String> mPossibleDeviceAddresses;

    /**
     * Replaced for each intent in onHandleIntent. Implementations read it when constructed, so it
     * must exist first.
     */
    DfuProgressInfo mProgressInfo;

    public DfuBaseService() {
        // Also names the worker thread that runs onHandleIntent.
        super(TAG);
    }

    /**
     * @return the activity a tap on the notification of a foreground update opens
     */
    protected abstract Class<? extends Activity> getNotificationTarget();

    /**
     * @return true to log the verbose and debug lines of the implementations too
     */
    protected boolean isDebug() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service lifetime, so control broadcasts reach it while
        // onHandleIntent runs on the worker thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing action gives -1, which matches no case below and is ignored.
            final int action = intent.getIntExtra(EXTRA_ACTION, -1);
            final DfuCallback dfuCallback = mDfuCallback;
            // The abort is recorded even before any callback exists. connect's waits then end, and
            // setDfuCallback passes the abort to a callback set later.
            if (action == ACTION_ABORT) {
                mAborted = true;
                notifyLock();
            }
            // A pause or resume that comes before a callback is set is dropped.
            if (dfuCallback == null) {
                return;
            }
            switch (action) {
                case ACTION_PAUSE:
                    dfuCallback.pause();
                    break;
                case ACTION_RESUME:
                    dfuCallback.resume();
                    break;
                case ACTION_ABORT:
                    dfuCallback.abort();
                    break;
            }
        }
    };

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String[] possibleAddresses = intent.getStringArrayExtra(EXTRA_POSSIBLE_DEVICE_ADDRESSES);
        // An empty list is used when no array is given, so getDeviceSelector never calls contains
        // on null.
        mPossibleDeviceAddresses = Arrays.asList(possibleAddresses != null ? possibleAddresses : new String[0]);
        mProgressInfo = new DfuProgressInfo(this);
        mAborted = false;
        // Cleared so that control broadcasts and GATT events do not reach the previous intent's
        // implementation.
        mDfuCallback = null;
        if (intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
            startForeground(intent.getStringExtra(EXTRA_DEVICE_NAME));
        }
        try {
            final ArchiveInputStream firmware = openFirmware(intent);
            // openFirmware has already broadcast the error.
            if (firmware == null) {
                return;
            }
            mProgressInfo.setProgress(PROGRESS_CONNECTING);
            final BluetoothGatt gatt = connect(mDeviceAddress);
            if (gatt != null) {
                update(intent, gatt, firmware);
            }
        } finally {
            // Runs on every path. stopForeground(true) also removes the notification, and it is
            // harmless when the service never went into the foreground.
            mDfuCallback = null;
            stopForeground(true);
        }
    }

    private ArchiveInputStream openFirmware(final Intent intent) {
        final Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_URI);
        final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        try {
            // A URI is preferred over the path when both are given.
            final InputStream is = fileUri != null ? getContentResolver().openInputStream(fileUri) : new FileInputStream(filePath);
            final ArchiveInputStream firmware = new ArchiveInputStream(is);
            // An archive without a firmware image is reported as ERROR_FILE_INVALID.
            if (firmware.hasImage()) {
                return firmware;
            }
            sendErrorBroadcast(ERROR_FILE_INVALID, ERROR_TYPE_OTHER, "No firmware image in " + (fileUri != null ? fileUri : filePath));
        } catch (final FileNotFoundException | SecurityException e) {
            sendErrorBroadcast(ERROR_FILE_NOT_FOUND, ERROR_TYPE_OTHER, "File not found: " + e.getMessage());
        } catch (final IOException e) {
            sendErrorBroadcast(ERROR_FILE_ERROR, ERROR_TYPE_OTHER, "Error while reading the firmware: " + e);
        }
        return null;
    }

    /**
     * @return the connected GATT client with its services discovered, or null after an error or an abort
     */
    private BluetoothGatt connect(final String address) {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || address == null) {
            sendErrorBroadcast(ERROR_DEVICE_DISCONNECTED, ERROR_TYPE_OTHER, "Bluetooth adapter or device address missing");
            return null;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        logi("Connecting to " + address + "...");
        sendLogBroadcast(LOG_LEVEL_INFO, "Connecting to " + address + "...");
        // The state is reset before connectGatt, because callbacks may arrive as soon as it is
        // called.
        mConnectionState = STATE_CONNECTING;
        mConnectionStatus = 0;
        mServicesDiscovered = false;
        mError = 0;
        // From API 23, LE transport is forced. autoConnect is false, so the attempt is direct and
        // ends with a callback.
        final BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            sendErrorBroadcast(ERROR_DEVICE_DISCONNECTED, ERROR_TYPE_OTHER, "Bluetooth adapter disabled");
            return null;
        }
        // Waits without a time limit. Only onConnectionStateChange or an abort ends it.
        waitWhile(() -> mConnectionState == STATE_CONNECTING && !mAborted);
        if (mConnectionState == STATE_CONNECTED) {
            logi("Connected to " + address + ", discovering services...");
            sendLogBroadcast(LOG_LEVEL_INFO, "Connected to " + address + ", discovering services...");
            gatt.discoverServices();
            // Also ends when the link drops during discovery, because the state leaves
            // STATE_CONNECTED.
            waitWhile(() -> mConnectionState == STATE_CONNECTED && !mServicesDiscovered && mError == 0 && !mAborted);
        }
        // The checks run in order: abort, then a masked discovery error, then a failed connection.
        // A failed connection is reported with the GATT status from the callback as
        // ERROR_TYPE_COMMUNICATION_STATE.
        if (mAborted) {
            terminateConnection(gatt, 0);
            mProgressInfo.setProgress(PROGRESS_ABORTED);
        } else if (mError != 0) {
            terminateConnection(gatt, mError);
        } else if (mConnectionState != STATE_CONNECTED) {
            close(gatt);
            sendErrorBroadcast(mConnectionStatus, ERROR_TYPE_COMMUNICATION_STATE, "Unable to connect to " + address);
        } else {
            return gatt;
        }
        return null;
    }

    private void update(final Intent intent, final BluetoothGatt gatt, final ArchiveInputStream firmware) {
        try {
            // Unless the intent sets the extra to false, the device is first offered the KCT route
            // into DFU mode.
            if (intent.getBooleanExtra(EXTRA_KCT_DFU_CMD, true)) {
                final KctDfuPreparer preparer = new KctDfuPreparer(intent, this);
                if (preparer.isClientCompatible(intent, gatt)) {
                    // The callback is set before initialize, so the preparer's GATT callbacks and
                    // any earlier abort reach it.
                    setDfuCallback(preparer);
                    preparer.initialize(intent, gatt, 0, firmware, null);
                    if (preparer.prepare(intent)) {
                        // the service goes on with the intent it started for the device in DFU mode
                        return;
                    }
                }
            }
            // When the preparer is not compatible or prepare returns false, the upload goes over
            // the same connection.
            final DfuService impl = new DfuServiceProvider().getServiceImpl(intent, this, gatt);
            if (impl == null) {
                terminateConnection(gatt, ERROR_SERVICE_NOT_FOUND, "The device offers no DFU service known");
                return;
            }
            setDfuCallback(impl);
            // When initialize returns false, performDfu is skipped and nothing more is reported
            // here.
            if (impl.initialize(intent, gatt, 0, firmware, null)) {
                impl.performDfu(intent);
            }
        } catch (final UploadAbortedException e) {
            logi("Upload aborted");
            sendLogBroadcast(LOG_LEVEL_WARNING, "Upload aborted");
            terminateConnection(gatt, 0);
            mProgressInfo.setProgress(PROGRESS_ABORTED);
        } catch (final DeviceDisconnectedException e) {
            loge("Device has disconnected: " + e.getMessage());
            sendLogBroadcast(LOG_LEVEL_WARNING, e.getMessage());
            close(gatt);
            sendErrorBroadcast(ERROR_DEVICE_DISCONNECTED, ERROR_TYPE_OTHER, e.getMessage());
        } catch (final DfuException e) {
            loge(e.getMessage());
            sendLogBroadcast(LOG_LEVEL_WARNING, e.getMessage());
            terminateConnection(gatt, e.getErrorNumber(), e.getMessage());
        }
    }

    /**
     * An abort that came before this callback existed is applied to it at once.
     */
    private void setDfuCallback(final DfuCallback dfuCallback) {
        mDfuCallback = dfuCallback;
        if (mAborted) {
            dfuCallback.abort();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Only a successful status with STATE_CONNECTED counts as connected. Any failing
            // status counts as a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                logi("Disconnected from " + gatt.getDevice().getAddress() + ", status " + status);
                mConnectionStatus = status;
                mConnectionState = STATE_DISCONNECTED;
                final DfuCallback dfuCallback = mDfuCallback;
                if (dfuCallback != null) {
                    // Forwarded so that the implementation's mConnected turns false and its waits
                    // end.
                    dfuCallback.getGattCallback().onDisconnected();
                }
            }
            // Wakes connect and the disconnect waits, which re-check mConnectionState.
            notifyLock();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mServicesDiscovered = true;
            } else {
                loge("Service discovery error: " + status);
                // The mask lets connect and terminateConnection report the status as
                // ERROR_TYPE_COMMUNICATION.
                mError = ERROR_CONNECTION_MASK | status;
            }
            notifyLock();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // All operation callbacks go only to the current DfuCallback and are dropped while
            // none is set.
            final DfuCallback dfuCallback = mDfuCallback;
            if (dfuCallback != null) {
                dfuCallback.getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final DfuCallback dfuCallback = mDfuCallback;
            if (dfuCallback != null) {
                dfuCallback.getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final DfuCallback dfuCallback = mDfuCallback;
            if (dfuCallback != null) {
                dfuCallback.getGattCallback().onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            final DfuCallback dfuCallback = mDfuCallback;
            if (dfuCallback != null) {
                dfuCallback.getGattCallback().onMtuChanged(gatt, mtu, status);
            }
        }
    };

    /**
     * Disconnects if connected, closes the client and reports the error (none when 0).
     */
    void terminateConnection(final BluetoothGatt gatt, final int error) {
        terminateConnection(gatt, error, null);
    }

    private void terminateConnection(final BluetoothGatt gatt, final int error, final String message) {
        // Disconnects only when still connected, then waits at most 3000 ms. The cache refresh and
        // close follow even when that time runs out.
        if (mConnectionState != STATE_DISCONNECTED) {
            logi("Disconnecting from the device...");
            sendLogBroadcast(LOG_LEVEL_VERBOSE, "Disconnecting from the device...");
            gatt.disconnect();
            waitUntilDisconnected(SystemClock.elapsedRealtime() + 3000L);
        }
        refreshDeviceCache(gatt, false);
        close(gatt);
        if (error != 0) {
            // A value carrying the mask is reported without it as a GATT status, for example
            // 0x4085 as 0x85. Other values, such as 4102, are reported with ERROR_TYPE_OTHER.
            if ((error & ERROR_CONNECTION_MASK) != 0) {
                sendErrorBroadcast(error & ~ERROR_CONNECTION_MASK, ERROR_TYPE_COMMUNICATION, message);
            } else {
                sendErrorBroadcast(error, ERROR_TYPE_OTHER, message);
            }
        }
    }

    /**
     * Waits until the device has disconnected.
     */
    void waitUntilDisconnected() {
        // Waits without a time limit. Either the disconnect callback or close ends it.
        waitWhile(() -> mConnectionState != STATE_DISCONNECTED);
    }

    /**
     * @param waitTill SystemClock.elapsedRealtime by which the device should have disconnected
     * @return true if it has not disconnected by then
     */
    boolean waitUntilDisconnected(final long waitTill) {
        try {
            synchronized (mLock) {
                while (mConnectionState != STATE_DISCONNECTED) {
                    final long t = SystemClock.elapsedRealtime();
                    if (t >= waitTill) {
                        return true;
                    }
                    // t < waitTill here, so wait is never called with 0, which would block
                    // forever.
                    mLock.wait(waitTill - t);
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
        return false;
    }

    void waitFor(final long millis) {
        // Notifications on mLock wake the loop early, but it waits again for the time left, so the
        // full time always passes unless the thread is interrupted.
        final long waitTill = SystemClock.elapsedRealtime() + millis;
        try {
            synchronized (mLock) {
                long t;
                while ((t = SystemClock.elapsedRealtime()) < waitTill) {
                    mLock.wait(waitTill - t);
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Each state change is followed by notifyLock, which lets the condition be checked again. An
     * interrupt is logged and returns with the condition possibly still true.
     */
    private void waitWhile(final Condition condition) {
        try {
            synchronized (mLock) {
                while (condition.holds()) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
    }

    private void notifyLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Drops the services the system keeps for the device, so they are discovered anew on the next
     * connection; unless force, only when the device is not bonded.
     */
    void refreshDeviceCache(final BluetoothGatt gatt, final boolean force) {
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                // refresh is a hidden BluetoothGatt method reached by reflection. Any failure is
                // only logged.
                gatt.getClass().getMethod("refresh").invoke(gatt);
            } catch (final Exception e) {
                logw("Refreshing the device cache failed: " + e);
            }
        }
    }

    void close(final BluetoothGatt gatt) {
        // The state is set and the waiters woken here as well, so waits on mConnectionState end
        // even if no disconnect callback comes after close.
        gatt.close();
        mConnectionState = STATE_DISCONNECTED;
        notifyLock();
    }

    /**
     * Picks the device in DFU mode when scanning: one under any address the update was started with.
     */
    DfuDeviceSelector getDeviceSelector() {
        // Matches only addresses listed in the start intent. With none given, the list is empty
        // and no device is picked.
        return result -> mPossibleDeviceAddresses.contains(result.getDevice().getAddress());
    }

    void sendLogBroadcast(final int level, final String message) {
        final Intent broadcast = new Intent(BROADCAST_LOG);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_LOG_LEVEL, level);
        broadcast.putExtra(EXTRA_LOG_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    void sendProgressBroadcast(final DfuProgressInfo info) {
        final Intent broadcast = new Intent(BROADCAST_PROGRESS);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_PROGRESS, info.getProgress());
        broadcast.putExtra(EXTRA_SPEED_B_PER_MS, info.getSpeed());
        broadcast.putExtra(EXTRA_AVG_SPEED_B_PER_MS, info.getAverageSpeed());
        broadcast.putExtra(EXTRA_PART_CURRENT, info.getCurrentPart());
        broadcast.putExtra(EXTRA_PARTS_TOTAL, info.getTotalParts());
        broadcast.putExtra(EXTRA_DFU_MODE_ADDRESS, info.getDfuModeAddress());
        broadcast.putExtra(EXTRA_REBOOT_TIMEOUT, info.getRebootForInstallMaxTimeout());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(final int error, final int errorType, final String message) {
        loge("DFU error " + error + " (type " + errorType + "): " + message);
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_ERROR, error);
        broadcast.putExtra(EXTRA_ERROR_TYPE, errorType);
        broadcast.putExtra(EXTRA_LOG_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void startForeground(final String deviceName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26. Low importance keeps the notification
            // silent.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_DFU,
                    getString(R.string.dfu_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        final Intent target = new Intent(this, getNotificationTarget());
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. A tap opens the activity the
        // subclass names.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DFU)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(deviceName != null ? deviceName : mDeviceAddress)
                .setContentText(getString(R.string.dfu_notification_text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build());
    }

    /**
     * Unlike BaseDfuImpl, the service logs every line, whatever isDebug returns.
     */
    private void logi(final String message) {
        Log.i(TAG, message);
    }

    private void logw(final String message) {
        Log.w(TAG, message);
    }

    private void loge(final String message) {
        Log.e(TAG, message);
    }

    private void loge(final String message, final Throwable e) {
        Log.e(TAG, message, e);
    }
}
