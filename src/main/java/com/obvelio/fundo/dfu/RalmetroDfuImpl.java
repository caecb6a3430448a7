/*
 * Updates firmware on a BLE device through a vendor bootloader protocol. isClientCompatible must
 * run first: it checks for either the standard DFU service or the fast DFU service, and records
 * whether the device is already in DFU mode. performDfu then does one of two things. Out of DFU
 * mode, it writes a command to the control characteristic, closes the link, scans for the rebooted
 * device and restarts the service with an updated intent. In DFU mode, it hands the image stream
 * to FastDfu or EasyDfu2. It then blocks on mLock until the library callbacks set isDfuComplete or
 * mThrowable, or the upload is aborted.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.SystemClock;

import com.obvelio.fundo.BluetoothLeDeviceUuid;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.fundo.dfu.internal.scanner.BootloaderScannerFactory;
import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfu;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.FastDfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.libcomx.ILogger;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.valbelia.bluetooth.utils.Utils;

/**
 * Ralmetro DFU module, transferring the image with FastDfu or EasyDfu2.
 */
class RalmetroDfuImpl extends BaseDfuImpl implements ILogger, DfuProgressCallback, FastDfuProgressCallback {
    /**
     * Set by isClientCompatible and read by performDfu: true sends the image straight away, false
     * first sends the enter-mode command and restarts the service.
     */
    private boolean isDfuMode;
    /**
     * Written without response to dfuCtrlChar, once at first and again if the device has not
     * disconnected within the wait window.
     */
    private static final byte[] ENTER_DFU_MODE_CMD = new byte[] { 0x44, 0x4F, 0x4F, 0x47 };

    /**
     * Only set on the standard DFU service path when the control characteristic exists; it stays
     * null on the fast DFU path, which forces isDfuMode to true.
     */
    private BluetoothGattCharacteristic dfuCtrlChar;

    /**
     * Both flags are written from library callbacks and read in transmitImage's wait loop under
     * mLock, so they are cleared before each transmission starts.
     */
    private boolean isDfuComplete;
    private Throwable mThrowable;
    /**
     * Returned by getGattCallback, so its handlers see this instance's fields such as mError and
     * mReceivedData.
     */
    private final RalmetroBluetoothCallback mBluetoothCallback = new RalmetroBluetoothCallback();

    //  *****************************  Begin of ILogger Implement *****************************/
    @Override public void v(String tagTxt, String msgTxt) {
        // Each ILogger method forwards to the matching base log call with a "lib: " prefix,
        // keeping library messages apart from this class's own.
        logv("lib: " + tagTxt + ": " + msgTxt);
    }

    @Override public void d(String tagTxt, String msgTxt) {
        logd("lib: " + tagTxt + ": " + msgTxt);
    }

    @Override public void i(String tagTxt, String msgTxt) {
        logi("lib: " + tagTxt + ": " + msgTxt);
    }

    @Override public void w(String tagTxt, String msgTxt) {
        logw("lib: " + tagTxt + ": " + msgTxt);
    }

    @Override public void e(String tagTxt, String msgTxt) {
        loge("lib: " + tagTxt + ": " + msgTxt);
    }

    @Override public void e(String tagTxt, String msgTxt, Throwable thr) {
        loge("lib: " + tagTxt + ": " + msgTxt, thr);
    }
    /*******************************  End of ILogger Implement   *****************************/
    /****************************  Begin of DFU progress callbacks *****************************/
    @Override
    public void onDfuStart() {
        logi("Ralmetro DFU onDfuStart()");

        // Progress restarts from zero bytes each time the library begins a transfer.
        mProgressInfo.setBytesSent(0);
    }

    @Override
    public void onDfuProgress(int dfuProgress) {
        logi("Ralmetro DFU onDfuProgress(" + dfuProgress +")");

        // The library reports percent; convert to bytes of the image
        mProgressInfo.setBytesSent(mProgressInfo.getImageSizeInBytes() * dfuProgress / 100);
    }

    @Override
    public void onDfuComplete() {
        logi("Ralmetro DFU onDfuComplete()");

        // The flag is set before notifyLock so the woken waiter in transmitImage sees it and
        // leaves its loop.
        isDfuComplete = true;

        notifyLock();
    }
    @Override
    public void onDfuError(String errStr, Error throwableValue) {
        logi("Ralmetro DFU onDfuError: " + errStr + " error: " + Utils.getThrowableMessage(throwableValue));

        // Storing the error ends the wait loop, and transmitImage then rethrows its message as a
        // DfuException.
        mThrowable = throwableValue;

        notifyLock();
    }
    /****************************  End of DFU progress callbacks *****************************/
    /** ***************************  Begin of DFU erase and error callbacks **************************** **/
    @Override
    public void onDfuErase(int dfuErase) {
        // Erase progress is only logged; it does not change the reported byte count.
        logi("Ralmetro DFU onDfuErase(" + dfuErase +")");
    }

    @Override
    public void onDfuError(int eventType, String messsage, Error throwableValue) {
        logi("Ralmetro DFU onDfuError: " + eventType + " " + messsage + " error: " + Utils.getThrowableMessage(throwableValue));

        // Handled exactly like the other onDfuError overload: the error is stored and the waiter
        // is woken.
        mThrowable = throwableValue;

        notifyLock();
    }
    /******************************  End of DFU erase and error callbacks   **************************** **/

    RalmetroDfuImpl(Intent intent, DfuBaseService serviceImpl) {
        super(intent, serviceImpl);
    }

    @Override
    public boolean isClientCompatible(Intent intent, BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // Cleared on every check so a characteristic from an earlier connection cannot make
        // isDfuMode false.
        dfuCtrlChar = null;

        BluetoothGattService dfuService = gatt.getService(DfuUuid.DFU_SERVICE_UUID);

        // The standard service path requires the receive and write characteristics; the control
        // characteristic is optional and only decides the mode.
        if (dfuService != null) {
            final BluetoothGattCharacteristic packet = dfuService.getCharacteristic(DfuUuid.DFU_RECEIVE_CHARACTERISTIC_UUID);
            if (packet == null)
                return false;

            final BluetoothGattCharacteristic control = dfuService.getCharacteristic(DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID);
            if (control == null)
                return false;

            final BluetoothGattCharacteristic ctrlPoint = dfuService.getCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID);
            if (ctrlPoint != null) {
                dfuCtrlChar = ctrlPoint;
            }
        } else {
            // Without the standard service, the fast DFU service and both its command and data
            // characteristics must all be present, or the device is rejected.
            BluetoothGattService fastDfuService = gatt.getService(FastDfuProfile.FAST_DFU_SERVICE_UUID);
            if (fastDfuService == null) {
                return false;
            }
            BluetoothGattCharacteristic fastDfuCtrlCharac =  fastDfuService.getCharacteristic(FastDfuProfile.FAST_DFU_CMD_CHARAC_UUID);
            if (fastDfuCtrlCharac == null) {
                return false;
            }
            BluetoothGattCharacteristic fastDfuDataCharac = fastDfuService.getCharacteristic(FastDfuProfile.FAST_DFU_DAT_CHARAC_UUID);
            if (fastDfuDataCharac == null) {
                return false;
            }
        }

        final BluetoothGattService nusService = gatt.getService(KctDfuPreparer.UUID_CMD_SERVICE);

        // Already in DFU mode when the command service or the DFU control characteristic is missing
        isDfuMode =  nusService == null || dfuCtrlChar == null;

        return true;
    }

    @Override
    public void performDfu(Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // Uses the connection set up by the base class, which must already hold the GATT that
        // isClientCompatible inspected.
        final BluetoothGatt gatt = mGatt;

        if (isDfuMode) {
            transmitImage(intent, gatt);
        } else {
            enterDfuMode(intent, gatt);
        }
    }

    private void enterDfuMode(final Intent intent, final BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // The attempt counter travels in the intent across service restarts and starts at 0 when
        // absent.
        final int attempt = intent.getIntExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", 0);

        // Runs with attempt 0, 1 and 2 send the command; the fourth run fails without writing
        // anything.
        if (attempt >= 3) {
            logw("Enter DFU mode failure");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Enter DFU mode failure");

            throw new DfuException("Unable enter DFU mode", 7936);
        }

        mProgressInfo.setProgress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
        final byte[] value = ENTER_DFU_MODE_CMD;

        logi("Sending enter DFU mode command, value 0x" + parse(value));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending enter DFU mode command, value 0x" + parse(value));

        writeOpCode(dfuCtrlChar, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, value, true);

        logi("Enter DFU mode command sent, value 0x" + parse(value));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Enter DFU mode command sent, value 0x" + parse(value));

        logi("DFU mode entered");

        // Total window of 1500 ms for the device to drop the link by itself.
        final long disconnectTimeout = 300 + 1200;
        logi("Wait disconnect or " + disconnectTimeout + "ms...");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect or " + disconnectTimeout + "ms...");
        // The returned value is treated as a timeout flag: true means no disconnect was seen
        // before the deadline.
        boolean isTimeout = mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + disconnectTimeout);
        // After a timeout the command is sent once more and the link is then dropped from this
        // side; the second wait has no deadline.
        if (isTimeout) {
            logi("Wait disconnect timeout (" + disconnectTimeout + "ms), disconnecting the remote device...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect timeout, disconnecting the remote device...");

            logi("Sending enter DFU mode command retry, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending enter DFU mode command retry, value 0x" + parse(value));
            writeOpCode(dfuCtrlChar, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, value, true);
            logi("Enter DFU mode command retry sent, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Enter DFU mode command retry sent, value 0x" + parse(value));

            gatt.disconnect();
            mService.waitUntilDisconnected();
            logi("Disconnected by the remote device");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Disconnected by the remote device");
        }

        // The GATT is closed before restarting so the next service run opens a fresh connection.
        mService.close(gatt);

        // Stored back into the intent so the next run's limit check counts this attempt.
        intent.putExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", attempt + 1);

        final String oldAddress = gatt.getDevice().getAddress();
        // The bootloader may advertise under an address derived from the application address, so
        // both are kept for the scanner.
        final String newAddress = BootloaderScannerFactory.deviceAddressIncremented(oldAddress);

        intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_APP_DEVICE_ADDRESS", oldAddress);
        intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_ISP_DEVICE_ADDRESS", newAddress);

        logi("Restarting service that will upload application");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Restarting service that will upload application");
        Intent newIntent = new Intent();
        // newIntent starts empty, so fillIn copies the action, data and the just-updated extras,
        // and the two flags also copy the component and package so the same service is restarted.
        newIntent.fillIn(intent, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
        restartService(newIntent, oldAddress, newAddress, true);
    }

    private void transmitImage(final Intent intent, final BluetoothGatt gatt) throws DfuException, UploadAbortedException {
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);

        // Clears state left by an earlier run; otherwise a stale error or completion flag would
        // end the wait loop at once.
        isDfuComplete = false;
        mThrowable = null;
        mError = 0;

        logi("Start transmit application...");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Start transmit application...");

        FastDfu fastDfu = null;
        EasyDfu2 xDfu = null;

        try {
            // The library is chosen by which service the current connection exposes; both receive
            // this object as logger and progress listener.
            if (gatt.getService(FastDfuProfile.FAST_DFU_SERVICE_UUID) != null) {
                logi("Use FastDfu");
                fastDfu = new FastDfu();
                fastDfu.setLogger(this);
                fastDfu.setListener(this);
                fastDfu.startDfu(mService, gatt.getDevice(), mFirmwareStream);
            }else {
                logi("Use EasyDfu2");
                xDfu = new EasyDfu2();
                xDfu.setLogger(this);
                xDfu.setListener(this);
                xDfu.startDfu(mService, gatt.getDevice(), mFirmwareStream);
            }
        } catch (Throwable e) {
            // Any failure while starting the transfer becomes a DfuException, so performDfu's
            // callers see only declared exceptions.
            throw new DfuException(e.getMessage(), 8191);
        }

        try {
            synchronized (mLock) {
                // Waits until an error, completion or abort is seen, and keeps waiting while
                // paused even if one of these is set; the loop also absorbs spurious wakeups.
                while ((mThrowable == null && !isDfuComplete && !mAborted) || mPaused) {
                    mLock.wait();
                }
            }
        }catch (final InterruptedException e) {
            // The interruption is only logged; the abort and error checks below then act on
            // whatever state was reached.
            loge("Sleeping interrupted", e);
        }

        // Abort is checked before the error, so a user abort wins over a failure that arrived at
        // the same time; only the library actually started is cancelled.
        if (mAborted) {
            // Terminate dfu service.
            try {
                if (fastDfu != null)
                    fastDfu.cancel();
                if (xDfu != null)
                    xDfu.cancel();
            } catch (Throwable throwable) {
                // A failure while cancelling is logged and does not replace the abort exception.
                logw("Aborted, dfu.cancel(): " + Utils.getThrowableMessage(throwable));
            }

            throw new UploadAbortedException();
        }
        // A stored error is rethrown only when the upload was not aborted.
        if (mThrowable != null)
            throw new DfuException(mThrowable.getMessage(), 8191);

        logi("Wait transmit application finish");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Wait transmit application finish");

        logi("Wait device disconnect...");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Wait device disconnect...");
        // Success is reported only after the device disconnects, with no deadline on this wait.
        mService.waitUntilDisconnected();
        logi("Device disconnected, DFU success");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Device disconnected, DFU success");

        // We are ready with DFU, the device is disconnected, let's close it and finalize the operation.
        finalize(intent, false);
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * Reacts only to events on the DFU control characteristic; writes and notifications on other
     * characteristics pass through without effect here.
     */
    protected class RalmetroBluetoothCallback extends BaseBluetoothGattCallback {

        @Override
        public void onDisconnected() {
            super.onDisconnected();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logv("Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    mRequestCompleted = true;
                } else {
                    // A failed write status still counts as completion once mResetRequestSent is
                    // set; otherwise the status is kept in mError with the connection mask.
                    if (mResetRequestSent) {
                        mRequestCompleted = true;
                    } else {
                        loge("Characteristic write error: " + status);
                        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Characteristic write error: " + status);
                        mError = DfuBaseService.ERROR_CONNECTION_MASK | status;
                    }
                }
                // The waiter is woken in every outcome so a blocked writeOpCode can read the
                // result.
                notifyLock();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();

                logv("Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));

                // The raw notification bytes are handed to the thread waiting on mLock.
                mReceivedData = data;
                notifyLock();
            }
        }
    }

    private void finalize(final Intent intent, final boolean abort) {
        final boolean keepBond = intent.getBooleanExtra("com.obvelio.fundo.dfu.extra.EXTRA_KEEP_BOND", false);
        // The device cache is refreshed when aborting or when the bond is not kept; with keepBond
        // true and abort false no refresh happens.
        mService.refreshDeviceCache(mGatt, abort || !keepBond);

        mService.close(mGatt);

        // Pauses 1400 ms after closing before progress is set to completed.
        mService.waitFor(1400L);

        mProgressInfo.setProgress(DfuBaseService.PROGRESS_COMPLETED);
    }

    /**
     * With pending false no scan happens and the intent is restarted with only the attempt counter
     * reset.
     */
    private void restartService(final Intent newService, final String appAddress, final String ispAddress, final boolean pending) {
        String ispDeviceAddress = null;
        if (pending) {
            long scanDelay = newService.getLongExtra("com.obvelio.fundo.dfu.extra.EXTRA_SCAN_DELAY", 0L);
            // Scan delay defaults to 0 ms and timeout to 8000 ms when the intent does not set
            // them.
            final long scanTimeout = newService.getLongExtra("com.obvelio.fundo.dfu.extra.EXTRA_SCAN_TIMEOUT", 8000L); // Default 8 s
            logv("Scanning for the DFU mode device... (delay + " + scanDelay + "ms, timeout " + scanTimeout + " ms)");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU mode device... (delay " + scanDelay + " ms, timeout " + scanTimeout + " ms)");

            if (scanDelay > 0)
                mService.waitFor(scanDelay);
            logi("Scanning for the DFU mode device...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU mode device...");

            // find the device that has appAddress (old one) or ispAddress.
            final ScanResult dfuResult = BootloaderScannerFactory.getScanner(appAddress, ispAddress).searchUsing(mService.getDeviceSelector(), scanTimeout);
            String dfuDeviceAddress = dfuResult != null ? dfuResult.getDevice().getAddress() : null;

            logi("Scanning for the DFU mode device finished with: " + dfuDeviceAddress);
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU mode device finished with: " + dfuDeviceAddress);

            if (dfuDeviceAddress != null) {
                logi("Scanner found device with address " + dfuDeviceAddress);
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanner found device with address " + dfuDeviceAddress);
                // A device with the old address is accepted only if it advertises the manufacturer data
                // and one of the Ralmetro DFU service UUIDs
                if (!dfuDeviceAddress.equals(appAddress)
                        || (dfuResult.getScanRecord() != null
                            && dfuResult.getScanRecord().getManufacturerSpecificData(0x4f7) != null
                            && dfuResult.getScanRecord().getServiceUuids() != null
                            && (dfuResult.getScanRecord().getServiceUuids().contains(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID)
                                || dfuResult.getScanRecord().getServiceUuids().contains(BluetoothLeDeviceUuid.RALMETRO_FAST_DFU_SERVICE_UUID))
                           )
                        ) {
                    mProgressInfo.setDfuModeAddress(dfuDeviceAddress);
                    mProgressInfo.setProgress(DfuBaseService.PROGRESS_DFU_MODE_ADDRESS);
                    ispDeviceAddress = dfuDeviceAddress;
                }
            } else {
                // When nothing is found, the target address already in the intent is left as it
                // is.
                logi("DFU mode device not found. Trying directly connect to " + appAddress + " ...");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU mode device not found. Trying directly connect to " + appAddress + " ...");
            }
        }
        // The target address is replaced only when a scan result passed the checks above.
        if (ispDeviceAddress != null) {
            newService.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_DEVICE_ADDRESS", ispDeviceAddress);
        }

        // Each restarted run begins its own DFU retry count at zero, separate from the enter-mode
        // attempt count.
        newService.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_DFU_ATTEMPT", 0);

        // The current run ends here; the restarted service reconnects and calls isClientCompatible
        // again.
        mService.startService(newService);
    }
}
