/*
 * Base for the DFU upload implementations. It holds the GATT client, the firmware streams and the
 * flags that the GATT callback thread sets and the uploading thread waits on. Each blocking
 * operation (writeOpCode, enableCCCD, requestMtu) clears the flags it watches, starts the GATT
 * call, then waits on mLock until a callback marks completion or an error, the link drops, or
 * abort is called. Afterwards it turns abort, disconnect and error into exceptions, in that order.
 * initialize must run before any operation, because it sets mGatt.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.SystemClock;

import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.fundo.dfu.internal.scanner.BootloaderScannerFactory;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.valbelia.bluetooth.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * What the DFU implementations share: the state the GATT callbacks and the uploading thread hand
 * each other under mLock, and the synchronous GATT operations built on it.
 */
abstract class BaseDfuImpl implements DfuService {
    /**
     * These UUIDs are the Bluetooth base UUID with the 16-bit id in the top bits of the high word:
     * 0x1801, 0x2A05 and the CCC descriptor 0x2902.
     */
    static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = new UUID(0x0000180100001000L, 0x800000805F9B34FBL);
    static final UUID SERVICE_CHANGED_UUID = new UUID(0x00002A0500001000L, 0x800000805F9B34FBL);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    /** enableCCCD type: notifications (anything else: indications) */
    static final int NOTIFICATIONS = 1;

    /**
     * Uses the runtime class name, so log lines show the concrete implementation and not this base
     * class.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Callbacks change a volatile flag, then call notifyLock. Every wait loops on its own
     * condition, so a wake-up meant for another wait does no harm.
     */
    final Object mLock = new Object();
    final DfuBaseService mService;
    final DfuProgressInfo mProgressInfo;

    BluetoothGatt mGatt;
    int mFileType;
    InputStream mFirmwareStream;
    InputStream mInitPacketStream;
    /** the size of the packets sent, the MTU less 3 */
    byte[] mBuffer = new byte[20];

    /** the last notification, cleared before each write */
    volatile byte[] mReceivedData;
    /**
     * Starts true because initialize is handed a client that is already connected. Only
     * onDisconnected clears it.
     */
    volatile boolean mConnected = true;
    /** a GATT error, with ERROR_CONNECTION_MASK set */
    volatile int mError;
    volatile boolean mAborted;
    volatile boolean mPaused;
    volatile boolean mRequestCompleted;
    /** the last write asks the device to reset, so the link may drop and the write may fail */
    volatile boolean mResetRequestSent;

    /**
     * The progress info is taken from the service, so the service must have created it for the
     * current intent before this is constructed.
     */
    BaseDfuImpl(final Intent intent, final DfuBaseService service) {
        mService = service;
        mProgressInfo = service.mProgressInfo;
    }

    @Override
    public boolean initialize(final Intent intent, final BluetoothGatt gatt, final int fileType, final InputStream firmwareStream,
                              final InputStream initPacketStream) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        mGatt = gatt;
        mFileType = fileType;
        mFirmwareStream = firmwareStream;
        mInitPacketStream = initPacketStream;
        try {
            // available() is taken as the firmware size, as one part of one. An IOException here
            // becomes ERROR_FILE_ERROR.
            mProgressInfo.init(firmwareStream.available(), 1, 1);
        } catch (IOException e) {
            throw new DfuException("Error while reading firmware: " + e, DfuBaseService.ERROR_FILE_ERROR);
        }
        return true;
    }

    @Override
    public void onBondStateChanged(final int bondState) {
        // Only wakes the waiters. Each one re-checks its own condition.
        notifyLock();
    }

    @Override
    public void pause() {
        // Takes effect inside writeOpCode's wait, which keeps waiting while paused even after the
        // write has completed.
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
        notifyLock();
    }

    @Override
    public void abort() {
        // mPaused is cleared first. Otherwise the "|| mPaused" term in writeOpCode's loop would
        // keep a paused write waiting after the abort.
        mPaused = false;
        mAborted = true;
        notifyLock();
    }

    void notifyLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Returns once resume or abort clears mPaused. An interrupt is only logged and ends the wait
     * early.
     */
    void waitIfPaused() {
        try {
            synchronized (mLock) {
                while (mPaused) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
    }

    /**
     * Waits until the condition holds, waitTill (SystemClock.elapsedRealtime) has passed, the link
     * drops or the upload is aborted.
     *
     * @param message what is waited for, for the log
     * @return true if the time ran out
     */
    boolean waitUntil(final Callable<Boolean> condition, final long waitTill, final String message) {
        // Returns false in three cases: the condition holds, the link drops, or the upload is
        // aborted. The caller must check mConnected and mAborted to tell them apart. An exception
        // from the condition is logged and also yields false. For example, with waitTill set to
        // now + 5000, an unanswered condition returns true after about 5 s.
        try {
            synchronized (mLock) {
                while (!condition.call() && mConnected && !mAborted) {
                    final long t = SystemClock.elapsedRealtime();
                    if (t >= waitTill) {
                        return true;
                    }
                    // t < waitTill here, so the timeout is at least 1 ms. wait(0) would mean
                    // waiting forever, and the check above keeps that from happening.
                    mLock.wait(waitTill - t);
                }
            }
        } catch (final Exception e) {
            loge(message, e);
        }
        return false;
    }

    /**
     * Writes the value and waits for the write callback.
     *
     * @param writeType a BluetoothGattCharacteristic.WRITE_TYPE_*
     * @param reset     the device is asked to reset, so a failed write or a dropped link counts as done
     */
    void writeOpCode(final BluetoothGattCharacteristic characteristic, final int writeType, final byte[] value, final boolean reset)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        try {
            // A waitTill of 0 means no limit, so TimeoutException cannot occur. The catch is there
            // only for the checked exception.
            writeOpCode(characteristic, writeType, value, reset, 0);
        } catch (TimeoutException e) {
            // no time limit given
        }
    }

    /**
     * @param waitTill SystemClock.elapsedRealtime by which the write must have completed; 0: no limit
     */
    void writeOpCode(final BluetoothGattCharacteristic characteristic, final int writeType, final byte[] value, final boolean reset,
                     final long waitTill) throws DeviceDisconnectedException, DfuException, UploadAbortedException, TimeoutException {
        if (mAborted)
            throw new UploadAbortedException();
        // These are cleared before the write starts, because the callback can arrive on another
        // thread right after writeCharacteristic. This also stops a notification, error or
        // completion left from an earlier request from being taken as this one's.
        mReceivedData = null;
        mError = 0;
        mRequestCompleted = false;
        mResetRequestSent = reset;

        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        logv("Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(value));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(value));
        mGatt.writeCharacteristic(characteristic);

        try {
            synchronized (mLock) {
                // Ends on completion, error, disconnect or abort, but never while paused. A write
                // therefore only returns once resume or abort has been called.
                while ((!mRequestCompleted && mConnected && mError == 0 && !mAborted) || mPaused) {
                    // With a limit, each wait covers just the time left. Without one, the thread
                    // waits until notified.
                    if (waitTill > 0) {
                        final long t = SystemClock.elapsedRealtime();
                        if (t >= waitTill)
                            throw new TimeoutException("Writing to characteristic " + characteristic.getUuid() + ": timeout");
                        mLock.wait(waitTill - t);
                    } else {
                        mLock.wait();
                    }
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
        // Abort always wins. When a reset was requested, a dropped link or a GATT error is not
        // reported, and the write counts as done.
        if (mAborted)
            throw new UploadAbortedException();
        if (!mResetRequestSent && !mConnected)
            throw new DeviceDisconnectedException("Unable to write 0x" + parse(value) + ": device disconnected");
        if (!mResetRequestSent && mError != 0)
            throw new DfuException("Unable to write 0x" + parse(value), mError);
    }

    /**
     * Waits for a notification; mReceivedData is not cleared here but before each write.
     *
     * @param waitTill SystemClock.elapsedRealtime by which it must have come
     */
    byte[] readNotificationResponse(final long waitTill) throws DeviceDisconnectedException, DfuException, UploadAbortedException, TimeoutException {
        // Returns as soon as mReceivedData is non-null. Since it is cleared only in writeOpCode, a
        // notification that came between the write and this call is still returned. The checks
        // after the wait run in order: abort, disconnect, then error.
        try {
            synchronized (mLock) {
                while (mReceivedData == null && mConnected && mError == 0 && !mAborted) {
                    final long t = SystemClock.elapsedRealtime();
                    if (t >= waitTill)
                        throw new TimeoutException("Waiting for notification: timeout");
                    mLock.wait(waitTill - t);
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
        if (mAborted)
            throw new UploadAbortedException();
        if (!mConnected)
            throw new DeviceDisconnectedException("Unable to read notification: device disconnected");
        if (mError != 0)
            throw new DfuException("Unable to read notification", mError);
        return mReceivedData;
    }

    /**
     * Switches the notifications (type NOTIFICATIONS) or indications of the characteristic on.
     */
    void enableCCCD(final BluetoothGattCharacteristic characteristic, final int type)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        // A missing descriptor is reported as ERROR_SERVICE_NOT_FOUND before the abort check.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor == null)
            throw new DfuException("Characteristic " + characteristic.getUuid() + " has no CCC descriptor", DfuBaseService.ERROR_SERVICE_NOT_FOUND);
        if (mAborted)
            throw new UploadAbortedException();
        mError = 0;
        mRequestCompleted = false;
        // Turns on local delivery of the characteristic's changes. The descriptor write below asks
        // the device to send them.
        mGatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(type == NOTIFICATIONS ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        logv("gatt.writeDescriptor(" + descriptor.getUuid() + ") of " + characteristic.getUuid());
        mGatt.writeDescriptor(descriptor);
        // The wait ends when BaseBluetoothGattCallback.onDescriptorWrite sets mRequestCompleted,
        // or sets mError with the mask.
        waitForRequest("Unable to set notifications state");
    }

    /**
     * Asks for the MTU; mBuffer follows the MTU the device grants.
     */
    void requestMtu(final int mtu) throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        if (mAborted)
            throw new UploadAbortedException();
        mError = 0;
        mRequestCompleted = false;
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "gatt.requestMtu(" + mtu + ")");
        // When the request cannot be started, no callback will come, so the method returns without
        // waiting and mBuffer stays as it is. A failed MTU change still completes the request and
        // is only logged, so it never throws.
        if (mGatt.requestMtu(mtu)) {
            waitForRequest("Unable to request MTU");
        }
    }

    /**
     * Waits without a time limit. It returns only on completion, error, disconnect or abort.
     */
    private void waitForRequest(final String message) throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        try {
            synchronized (mLock) {
                while (!mRequestCompleted && mConnected && mError == 0 && !mAborted) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }
        if (mAborted)
            throw new UploadAbortedException();
        if (!mConnected)
            throw new DeviceDisconnectedException(message + ": device disconnected");
        if (mError != 0)
            throw new DfuException(message, mError);
    }

    /**
     * Starts the service again with the intent, after looking for the device in DFU mode at the
     * application and bootloader addresses of the intent when scanForBootloader.
     */
    void restartService(final Intent intent, final boolean scanForBootloader) {
        if (scanForBootloader) {
            // Defaults to 8000 ms of scanning when the intent gives no timeout.
            final long timeout = intent.getLongExtra(DfuBaseService.EXTRA_SCAN_TIMEOUT, 8000L);
            logi("Scanning for the DFU bootloader... (timeout " + timeout + " ms)");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU bootloader... (timeout " + timeout + " ms)");
            // The scanner gets the application and bootloader addresses, and the service's
            // selector, which accepts only addresses from the start intent.
            final ScanResult result = BootloaderScannerFactory.getScanner(
                            intent.getStringExtra(DfuBaseService.EXTRA_APP_DEVICE_ADDRESS),
                            intent.getStringExtra(DfuBaseService.EXTRA_ISP_DEVICE_ADDRESS))
                    .searchUsing(mService.getDeviceSelector(), timeout);
            if (result != null) {
                final String address = result.getDevice().getAddress();
                logi("DFU bootloader found with address " + address);
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "DFU bootloader found with address " + address);
                // The restarted service then connects to the address that was found. When nothing
                // is found, the intent keeps its old address.
                intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
                mProgressInfo.setDfuModeAddress(address);
                mProgressInfo.setProgress(DfuBaseService.PROGRESS_DFU_MODE_ADDRESS);
            } else {
                logi("DFU bootloader not found, connecting to the same address");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "DFU bootloader not found, connecting to the same address");
            }
        }
        // IntentService handles queued intents one at a time, so this one runs after the current
        // onHandleIntent returns.
        mService.startService(intent);
    }

    /**
     * DfuBaseService's mGattCallback forwards to this. It also calls onDisconnected itself when
     * the connection state drops.
     */
    protected class BaseBluetoothGattCallback extends DfuCallback.DfuGattCallback {

        @Override
        public void onDisconnected() {
            mConnected = false;
            notifyLock();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRequestCompleted = true;
            } else {
                loge("Descriptor write error: " + status);
                // The mask marks the value as a GATT status: status 5 becomes 0x4005, and
                // terminateConnection strips the mask again before reporting.
                mError = DfuBaseService.ERROR_CONNECTION_MASK | status;
            }
            notifyLock();
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logi("MTU changed to: " + mtu);
                // Each packet is the MTU less the 3-byte write header: MTU 185 gives a 182-byte
                // mBuffer.
                mBuffer = new byte[mtu - 3];
            } else {
                logw("Changing MTU failed: " + status + " (mtu: " + mtu + ")");
            }
            // Set on failure too, so requestMtu goes on with the old packet size instead of
            // failing.
            mRequestCompleted = true;
            notifyLock();
        }
    }

    String parse(final BluetoothGattCharacteristic characteristic) {
        return parse(characteristic.getValue());
    }

    String parse(final byte[] data) {
        // Gives "" for null, and otherwise two uppercase hex digits per byte: {0x01, 0xAB} gives
        // "01AB".
        return data == null ? "" : parse(data, 0, data.length);
    }

    String parse(final byte[] data, final int offset, final int length) {
        if (data == null)
            return "";
        final StringBuilder sb = new StringBuilder(length * 2);
        // Stops at the end of the array even when offset + length reaches past it.
        for (int i = offset; i < offset + length && i < data.length; i++) {
            sb.append(String.format(Locale.US, "%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * Verbose and debug lines appear only when the service's isDebug is true. Info, warning and
     * error lines always appear.
     */
    void logv(final String message) {
        if (mService.isDebug())
            Log.v(TAG, message);
    }

    void logd(final String message) {
        if (mService.isDebug())
            Log.d(TAG, message);
    }

    void logi(final String message) {
        Log.i(TAG, message);
    }

    void logw(final String message) {
        Log.w(TAG, message);
    }

    void loge(final String message) {
        Log.e(TAG, message);
    }

    void loge(final String message, final Throwable e) {
        Log.e(TAG, message, e);
    }
}
