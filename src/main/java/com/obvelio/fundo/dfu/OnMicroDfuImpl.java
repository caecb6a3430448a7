/*
 * Updates a device's firmware over BLE through one of two routes, picked from the characteristics
 * the device exposes. isClientCompatible fills the characteristic fields, initialize records each
 * image's size for progress reporting, and performDfu enables notifications and then either
 * switches the device into ISP mode (enterDfuMode) or sends the images (transmitImage). On the ISP
 * route the device is asked for its ISP address, told to enter that mode, and the service is
 * restarted aimed at that address. On the transfer route a WorkOnBoads instance runs on a separate
 * thread and is given the private Handler; the handler's messages become 20-byte GATT writes and
 * progress updates, and device notifications pass back through the same handler. The waiting
 * thread, the handler thread and the GATT callbacks share mLock, the progress counters, mThrowable
 * and the base class flags.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.obvelio.fundo.dfu.internal.ArchiveInputStream;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UnknownResponseException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.fundo.dfu.internal.scanner.BootloaderScannerFactory;
import com.example.otalib.boads.WorkOnBoads;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * The characteristic fields stay null until isClientCompatible finds them, and performDfu chooses
 * its route from which of them are non-null.
 */
class OnMicroDfuImpl extends BaseDfuImpl {

    /**
     * These are the transfer route's command and data characteristics: the TX ones are written,
     * and the RX ones get notifications enabled and forward their values to the handler.
     */
    private static final UUID OTAS_TX_CMD_UUID            = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID OTAS_TX_DAT_UUID            = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID OTAS_RX_CMD_UUID            = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    private static final UUID OTAS_RX_DAT_UUID            = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");

    /**
     * These are used only by enterDfuMode: TX receives the address query and entry commands, and
     * RX notifications fall to the callback's last branch, which stores them in mReceivedData.
     */
    private static final UUID OTAS_TX_ISP_CMD_UUID        = UUID.fromString("6e40ff02-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID OTAS_RX_ISP_CMD_UUID        = UUID.fromString("6e40ff03-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * These are four-byte payloads written without response: the first two go to the ISP command
     * characteristic and the reset goes to the transfer command characteristic.
     */
    private static final byte[] CMD_GET_ISP_ADDR = { 0x63, 0x00, 0x00, 0x00, };	// 查询ISP地址
    private static final byte[] CMD_ENTRY_ISP =    { 0x64, 0x00, 0x00, 0x00, };	// 进入ISP
    private static final byte[] CMD_RESET_TARGET = { 0x00, 0x00, 0x00, 0x00, };	// Reset

    /**
     * getGattCallback returns this single instance, so every GATT event in this session passes
     * through it.
     */
    private final OnMicroBluetoothCallback mBluetoothCallback = new OnMicroBluetoothCallback();

    /**
     * Each of these holds the last matching characteristic isClientCompatible saw, or null if the
     * device has none.
     */
    private BluetoothGattCharacteristic otaDataTx = null;
    private BluetoothGattCharacteristic otaDataRx = null;
    private BluetoothGattCharacteristic otaCmdTx = null;
    private BluetoothGattCharacteristic otaCmdRx = null;

    private BluetoothGattCharacteristic otaIspCmdTx = null;
    private BluetoothGattCharacteristic otaIspCmdRx = null;

    /**
     * Created only on the transfer route, in transmitImage, and reused after that; the disconnect
     * callback checks it for null because it stays unset on the ISP route.
     */
    private WorkOnBoads mWorkOnBoads;

    // 需要OTA升级的image大小
    private List<Integer> imageSizeInBytesList = new ArrayList<>();
    /**
     * These count in the worker's progress units, not bytes, as set by handler messages 1002 and
     * 1003. onProgress scales them to bytes, and transmitImage treats equality as the transfer
     * being done.
     */
    private int mProgressMax;
    private int mProgress;
    /**
     * Holds a failure recorded by the handler thread (write errors, key exchange failure) or by
     * transmitImage's result mapping; transmitImage throws it after the reset.
     */
    private Throwable mThrowable;
    /**
     * Created on the first transmitImage call; before that the callback drops transfer
     * notifications because it checks this for null.
     */
    private Handler mHandler;

    OnMicroDfuImpl(final Intent intent, final DfuBaseService service) {
        super(intent, service);
    }

    /**
     * Walks every characteristic of every discovered service, keeping the last one seen for each
     * known UUID. It returns true if the ISP pair exists or all four transfer characteristics
     * exist. For example, a device with the command pair and data TX but no data RX yields false,
     * though the three fields found stay assigned.
     */
    @Override
    public boolean isClientCompatible(final Intent intent, final BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        final List<BluetoothGattService> services = gatt.getServices();
        if (services != null && !services.isEmpty()) {
            for (final BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> listCharacteristic = service.getCharacteristics();
                if (listCharacteristic != null && !listCharacteristic.isEmpty()) {
                    for (final BluetoothGattCharacteristic characteristic : listCharacteristic) {
                        final UUID uuid = characteristic.getUuid();
                        if (uuid.equals(OTAS_TX_DAT_UUID)) {
                            logd("found OTA Data TX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA Data TX Characteristic: " + uuid);
                            otaDataTx = characteristic;
                        } else if (uuid.equals(OTAS_RX_DAT_UUID)) {
                            logd("found OTA Data RX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA Data RX Characteristic: " + uuid);
                            otaDataRx = characteristic;
                        } else if (uuid.equals(OTAS_TX_CMD_UUID)) {
                            logd("found OTA CMD TX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA CMD TX Characteristic: " + uuid);
                            otaCmdTx = characteristic;
                        } else if (uuid.equals(OTAS_RX_CMD_UUID)) {
                            logd("found OTA CMD RX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA CMD RX Characteristic: " + uuid);
                            otaCmdRx = characteristic;
                        } else if (uuid.equals(OTAS_TX_ISP_CMD_UUID)) {
                            logd("found OTA ISP_CMD TX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA ISP_CMD TX Characteristic: " + uuid);
                            otaIspCmdTx = characteristic;
                        } else if (uuid.equals(OTAS_RX_ISP_CMD_UUID)) {
                            logd("found OTA ISP_CMD RX Characteristic: " + uuid);
                            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "found OTA ISP_CMD RX Characteristic: " + uuid);
                            otaIspCmdRx = characteristic;
                        }
                    }
                }
            }
        }

        return (otaIspCmdTx != null && otaIspCmdRx != null)
            || (otaCmdTx != null && otaCmdRx != null && otaDataTx != null && otaDataRx != null);
    }

    /**
     * Fills imageSizeInBytesList in the order transmitImage sends images: user data blocks, then
     * application, configuration and patch. onProgress indexes this list to size each following
     * part. A plain stream counts as one image of the size the base class recorded. At least one
     * image is expected, since an archive with none leaves the list empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    @Override
    public boolean initialize(final Intent intent,
                           final BluetoothGatt gatt,
                           final int fileType,
                           final InputStream firmwareStream,
                           final InputStream initPacketStream)
            throws DfuException, DeviceDisconnectedException, UploadAbortedException {

        final boolean init = super.initialize(intent, gatt, fileType, firmwareStream, initPacketStream);

        if (init) {
            int imageCount = 0;

            if (firmwareStream instanceof ArchiveInputStream) {
                ArchiveInputStream archiveInputStream = (ArchiveInputStream) firmwareStream;
                final ArchiveInputStream.UserData[] userDatas = archiveInputStream.getUserData();
                final byte[] application = archiveInputStream.getApplication();
                final byte[] configuration = archiveInputStream.getConfiguration();
                final byte[] patch = archiveInputStream.getPatch();

                if (userDatas != null) {
                    for (final ArchiveInputStream.UserData userData : userDatas) {
                        imageSizeInBytesList.add(userData.data.length);
                        ++imageCount;
                    }
                }
                if (application != null) {
                    imageSizeInBytesList.add(application.length);
                    ++imageCount;
                }
                if (configuration != null) {
                    imageSizeInBytesList.add(configuration.length);
                    ++imageCount;
                }
                if (patch != null) {
                    imageSizeInBytesList.add(patch.length);
                    ++imageCount;
                }
            } else {
                // Assume it's a single binary file

                imageSizeInBytesList.add(mProgressInfo.getImageSizeInBytes());
                imageCount = 1;

            }

            // Progress starts at part 1 with the first image's size; onProgress moves the part
            // forward when each part's counter reaches its maximum.
            mProgressInfo.init(imageSizeInBytesList.get(0), 1, imageCount);
        }

        return init;
    }

    /**
     * When the ISP pair exists it takes the ISP route, even if the transfer characteristics are
     * also present. Otherwise it takes the transfer route when all four exist, and with neither it
     * only attempts the reset. DFU, disconnect and abort exceptions pass through unchanged. An
     * unknown response terminates the connection with code 4104 instead of throwing. Any other
     * Exception is wrapped with code 4105, and any other Throwable with 8191.
     */
    @Override
    public void performDfu(final Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        BluetoothGatt gatt = mGatt;

        try {

            mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);

            // Enable notifications for ISP_CMD
            if (otaIspCmdRx != null) {
                // Notifications are enabled before any command is written, so the device's first
                // reply has somewhere to arrive.
                enableCCCD(otaIspCmdRx, NOTIFICATIONS);
                logd("ISP_CMD RX Characteristic " + otaIspCmdRx.getUuid() + " Notifications enabled");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "ISP_CMD RX Characteristic " + otaIspCmdRx.getUuid() + " Notifications enabled");
            }
            // Enable notifications for CMD
            if (otaCmdRx != null) {
                enableCCCD(otaCmdRx, NOTIFICATIONS);
                logd("CMD RX Characteristic " + otaCmdRx.getUuid() + " Notifications enabled");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "CMD RX Characteristic " + otaCmdRx.getUuid() + " Notifications enabled");
            }
            // Enable notifications for DATA
            if (otaDataRx != null) {
                enableCCCD(otaDataRx, NOTIFICATIONS);
                logd("DATA RX Characteristic " + otaDataRx.getUuid() + " Indications enabled");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DATA RX Characteristic " + otaDataRx.getUuid() + " Indications enabled");
            }

            if (otaIspCmdTx != null && otaIspCmdRx != null) {
                enterDfuMode(intent, gatt);
            } else if (otaCmdTx != null && otaCmdRx != null && otaDataTx != null && otaDataRx != null){
                transmitImage(intent, gatt);
            }
        } catch (final UnknownResponseException e) {
            loge(e.getMessage());
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, e.getMessage());
            mService.terminateConnection(gatt, 4104);
        } catch (DfuException e) {
            throw e;
        } catch (DeviceDisconnectedException e) {
            throw e;
        } catch (UploadAbortedException e) {
            throw e;
        } catch (Exception e) {
            throw new DfuException(e.getMessage(), 4105);
        } catch (Throwable e) {
            throw new DfuException(e.getMessage(), 8191);
        } finally {
            try {
                resetTarget();
            } catch (final UploadAbortedException ignore) {
                logw("Send reset target command: " + Utils.getThrowableMessage(ignore));
            } catch (Throwable e) {
                loge("Send reset target command: " + e, e);
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Send reset target command: " + e);
            }
        }
    }

    /**
     * The attempt count travels in an intent extra and is raised before each restart. Calls with
     * attempt 0, 1 and 2 proceed, and the fourth, with 3, throws 7936 instead of looping forever.
     */
    private void enterDfuMode(final Intent intent, BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException, UnknownResponseException {
        final int attempt = intent.getIntExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", 0);

        if (attempt < 3) {

            final String address = gatt.getDevice().getAddress();

            // Each counter starts at 1, which allows one retry: the first timeout takes it to 0
            // and continues, and the second takes it to -1 and throws 7939.
            int writeRetries = 1;
            int readRetries = 1;
            byte[] response;
            byte[] value = CMD_GET_ISP_ADDR;
            // A response timeout sends the inquire command again
            while (true) {
                logi("Sending inquire ISP address command, value 0x" + parse(value));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending inquire ISP address command, value 0x" + parse(value));
                try {
                    // The last argument is a deadline 1500 ms from now on the elapsedRealtime
                    // clock. A write timeout that still has a retry left does not loop back; it
                    // falls through to waiting for the reply.
                    writeOpCode(otaIspCmdTx, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, value, false, SystemClock.elapsedRealtime() + 1500);
                } catch (TimeoutException ignored) {
                    // Timeout
                    --writeRetries;

                    if (writeRetries < 0) {
                        logw("Sending inquire ISP address response timeout");
                        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Sending inquire ISP address response timeout");

                        throw new DfuException("Sending ISP address timeout", 7939);
                    }
                    logi("Sending inquire ISP address response timeout, retry");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending inquire ISP address response timeout, retry");
                }

                logi("inquire ISP address command sent, value 0x" + parse(value));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "inquire ISP address command sent, value 0x" + parse(value));

                try {
                    // A reply breaks out of the loop; a read timeout with a retry left goes round
                    // and sends the query again.
                    response = readNotificationResponse(SystemClock.elapsedRealtime() + 1500);
                    break;
                } catch (TimeoutException ignored) {
                    // Timeout
                    --readRetries;

                    if (readRetries < 0) {
                        logw("Waiting inquire ISP address response timeout");
                        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Waiting inquire ISP address response timeout");

                        throw new DfuException("inquire ISP address timeout", 7939);
                    }
                    logi("Waiting inquire ISP address response timeout, retry");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Waiting inquire ISP address response timeout, retry");
                }
            }

            // The reply must hold at least six address bytes.
            if (response.length < 6) {
                throw new UnknownResponseException("Invalid response received", response, value);
            }

            // A reply longer than six bytes is taken to have one leading byte before the address,
            // so a 7-byte reply uses bytes 1 to 6.
            int offset = response.length > 6 ? 1 : 0;

            // The bytes are written in reverse order. With offset 0 and bytes 11 22 33 44 55 66,
            // the result is 66:55:44:33:22:11. Formatter prints a negative byte as unsigned, so
            // 0xAB shows as AB.
            final String ispAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", response[offset + 5], response[offset + 4], response[offset + 3], response[offset + 2], response[offset + 1], response[offset]);
            logi("Got ISP address = " + ispAddress);
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Got ISP address = " + ispAddress);

            mProgressInfo.setDfuModeAddress(ispAddress);

            mProgressInfo.setProgress(DfuBaseService.PROGRESS_DFU_MODE_ADDRESS);
            mProgressInfo.setProgress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE);

            value = CMD_ENTRY_ISP;
            logi("Sending ENTRY ISP command, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending ENTRY ISP command, value 0x" + parse(value));

            // Unlike the address query, this write gets no deadline.
            writeOpCode(otaIspCmdTx, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, value, true);
            logi("ENTRY ISP command sent, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "ENTRY ISP command sent, value 0x" + parse(value));

            logi("DFU ISP mode entered");
            // Ok, the device should disconnect here. Lets wait for the event.
            final long timeLimit = 1500;
            logi("Wait disconnect or " + timeLimit + "ms...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect or " + timeLimit + "ms...");

            // A true result is treated as 1500 ms passing with no disconnect. The link is then
            // dropped from this side, and the wait is repeated with no limit.
            final boolean timedOut = mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + timeLimit);
            if (timedOut) {
                logi("Wait disconnect timeout (" + timeLimit + "ms), disconnecting the remote device...");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect timeout, disconnecting the remote device...");

                gatt.disconnect();
                mService.waitUntilDisconnected();
                logi("Disconnected by the remote device");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Disconnected by the remote device");
            }

            // The GATT is closed before the restart, so nothing later in this instance may use it.
            mService.close(gatt);

            // Restart service with the ISP device address
            intent.putExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", attempt + 1);
            // The old intent carries the raised attempt count and both addresses into the next
            // run.
            intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_APP_DEVICE_ADDRESS", address);
            intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_ISP_DEVICE_ADDRESS", ispAddress);
            logi("Restarting service that will upload application");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Restarting service that will upload application");

            // fillIn with these flags gives the empty intent the old intent's component, package
            // and extras, so the restarted service is the same class with the updated extras.
            final Intent newIntent = new Intent();
            newIntent.fillIn(intent, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
            // This is the only caller shown, and it always passes true for scanning.
            restartService(newIntent, address, ispAddress, true);
        } else {
            logw("Enter DFU mode failure");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Enter DFU mode failure");

            throw new DfuException("Unable enter DFU mode", 7936);
        }
    }

    /**
     * 发送复位目标命令
     */
    private void resetTarget() throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        byte[] value = CMD_RESET_TARGET;

        if (mConnected && otaCmdTx != null) {
            mProgressInfo.setProgress(DfuBaseService.PROGRESS_DISCONNECTING);

            logi("Sending reset target command, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending reset target command, value 0x" + parse(value));

            writeOpCode(otaCmdTx, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, value, true);
            logi("Reset target command sent, value 0x" + parse(value));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "reset target command sent, value 0x" + parse(value));

            logi("Reset target command sent");
        }
    }

    /**
     * Optionally waits EXTRA_SCAN_DELAY ms (default 0), then scans up to EXTRA_SCAN_TIMEOUT ms
     * (default 8000) with a scanner built from both addresses. A hit overwrites
     * EXTRA_DEVICE_ADDRESS in the new intent. A miss leaves whatever device address the intent
     * already carried, with the ISP address still in its own extra. Either way the service is
     * started again.
     */
    private void restartService(final Intent newIntent, final String address, final String ispAddress, final boolean withScanning) {
        String newAddress = null;

        if (withScanning) {
            final long delay = newIntent.getLongExtra("com.obvelio.fundo.dfu.extra.EXTRA_SCAN_DELAY", 0);
            final long scanTimeout = newIntent.getLongExtra("com.obvelio.fundo.dfu.extra.EXTRA_SCAN_TIMEOUT", 8000L);
            logv("Scanning for the DFU ISP mode device... (delay + " + delay + "ms, timeout " + scanTimeout + " ms)");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU ISP mode device... (delay " + delay + " ms, timeout " + scanTimeout + " ms)");

            if (delay > 0) {
                mService.waitFor(delay);
            }

            logi("Scanning for the DFU ISP mode device...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU ISP mode device...");

            // Start scanner and look for the ISP mode device
            final ScanResult result = BootloaderScannerFactory.getScanner(address, ispAddress)
                    .searchUsing(mService.getDeviceSelector(), scanTimeout);
            newAddress = result != null ? result.getDevice().getAddress() : null;

            logi("Scanning for the DFU ISP mode device finished with: " + newAddress);
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU ISP mode device finished with: " + newAddress);

            if (newAddress != null) {
                logi("DFU ISP mode device found with address " + newAddress);
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU ISP mode device found with address " + newAddress);
            } else {
                logi("DFU ISP mode device not found. Trying directly " + ispAddress + " ...");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU ISP mode device not found. Trying directly " + ispAddress + " ...");
            }
        }

        if (newAddress != null) {
            newIntent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_DEVICE_ADDRESS", newAddress);
        }

        mService.startService(newIntent);
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * Extends the base callback with this protocol's handling of write results and notifications;
     * other events use the base behaviour.
     */
    protected class OnMicroBluetoothCallback extends BaseDfuImpl.BaseBluetoothGattCallback {

        protected OnMicroBluetoothCallback() {
            super();
        }

        /**
         * Stops the worker's transfer once the link is lost. The null check covers the ISP route,
         * where no worker is created.
         */
        @Override
        public void onDisconnected() {
            super.onDisconnected();
            if (mWorkOnBoads != null) {
                mWorkOnBoads.stopBluetoothOTA();
            }
        }

        /**
         * Completes the write that write(...) is blocked on. On failure it sets mError to the
         * connection mask OR'd with the status, unless a reset was already requested, in which
         * case the write counts as done. Both branches notify the lock, so the waiting thread
         * re-checks its loop condition.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logv("Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));

                mRequestCompleted = true;

                // Notify waiting thread
                notifyLock();
            } else {
                if (mResetRequestSent) {
                    // A write error after the reset request was sent is not treated as an error
                    mRequestCompleted = true;
                } else {
                    loge("Characteristic write error: " + status);
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Characteristic write error: " + status);
                    mError = DfuBaseService.ERROR_CONNECTION_MASK | status;
                }
                notifyLock();
            }
        }

        /**
         * Transfer notifications are handed to the handler thread tagged 2 for data and 1 for
         * command, instead of being processed on the GATT callback thread. Empty ones, and any
         * that arrive before transmitImage creates mHandler, are dropped. Notifications from any
         * other characteristic, such as the ISP reply, are stored in mReceivedData and wake the
         * lock for the base class reader.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            logv("Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));

            if (uuid.equals(OTAS_RX_DAT_UUID)) {
                // Notification with data, type 2
                if (mHandler != null && value != null && value.length > 0) {
                    mHandler.obtainMessage(Handler.MSG_WHAT_SetBluetoothNotifyData, 2, 0, value).sendToTarget();
                }
            } else if (uuid.equals(OTAS_RX_CMD_UUID)) {
                // Notification with command, type 1
                if (mHandler != null && value != null && value.length > 0) {
                    mHandler.obtainMessage(Handler.MSG_WHAT_SetBluetoothNotifyData, 1, 0, value).sendToTarget();
                }
            } else {
                mReceivedData = value;
                notifyLock();
            }
        }

    }

    /**
     * Runs on one HandlerThread shared by every instance of this class and created on first use.
     * It holds the implementation weakly, so a queued message does not keep it alive. Message 1
     * carries a notification, with its type in arg1. Every other message is dispatched on arg1,
     * with arg2 as the integer argument and obj as the payload.
     */
    private static class Handler extends android.os.Handler {

        private static HandlerThread handlerThread;
        private static final int MSG_WHAT_SetBluetoothNotifyData = 1;
        private WeakReference<OnMicroDfuImpl> implRef;

        /**
         * Synchronising on the class means handlers created at the same moment still start only
         * one thread. Nothing in this class quits the thread, so later handlers reuse its looper.
         */
        private static Looper createLooper() {
            synchronized (Handler.class) {
                if (handlerThread == null) {
                    Log.v("OnMicroDfuImpl", "Creating new handler thread");
                    handlerThread = new HandlerThread("OnMicroDfuImpl.HandlerOther");
                    handlerThread.start();
                }
                return handlerThread.getLooper();
            }
        }

        public Handler(final OnMicroDfuImpl impl) {
            super(createLooper());
            implRef = new WeakReference<>(impl);
        }

        @Override
        public void handleMessage(Message msg) {
            // Can be garbage collected during the handling.
            OnMicroDfuImpl impl = implRef.get();
            if (impl == null || impl.mService == null) {
                return;
            }
            if (msg.what == MSG_WHAT_SetBluetoothNotifyData) {
                impl.setBluetoothNotifyData(msg.arg1, (byte[]) msg.obj);
                return;
            }

            // After this check, control still falls into the switch on arg1 below, so a 1005
            // message is also dispatched by its arg1.
            if (msg.what == 1005) {
                // Progress value carried in msg.obj is not used
                ((Integer) msg.obj).intValue();
            }

            // 1000 and 1004 write the first arg2 bytes of obj to the command or data
            // characteristic, 1002 and 1003 set the progress maximum and value, 1008 logs a speed,
            // and 1001 records a key exchange failure; any other code is ignored. Each send blocks
            // in write until its GATT callback, so it holds up every later message, progress
            // included.
            switch (msg.arg1) {
                case 1001: // exchange encrypt key failed
                    impl.onExchangeEncryptKeyFailed();
                    break;
                case 1002: // progress max
                    impl.onProgressMax(msg.arg2);
                    break;
                case 1003: // progress
                    impl.onProgress(msg.arg2);
                    break;
                case 1008: // speed
                    impl.onSpeed((Float) msg.obj);
                    break;
                case 1000: // send command
                    impl.writeCmd((byte[]) msg.obj, msg.arg2);
                    break;
                case 1004: // send data
                    impl.writeData((byte[]) msg.obj, msg.arg2);
                    break;
            }

        }
    }

    /**
     * 添加用户数据
     *
     * @param type 1 for command, 2 for data
     * @param data notification value
     */
    private void setBluetoothNotifyData(int type, byte[] data) {
        // Passes the notification on to the worker; before transmitImage creates the worker, it
        // does nothing.
        if (mWorkOnBoads != null) {
            mWorkOnBoads.setBluetoothNotifyData(data, type);
        }
    }

    /**
     * 发送命令
     *
     * @param data
     * @param realCount number of bytes of data to send
     */
    private void writeCmd(byte[] data, int realCount) {
        // Only the first realCount bytes are logged, matching what write sends.
        logd("Sending command, size= " + realCount + ", value 0x" + parse(data, 0, realCount));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending command, size= " + realCount + ", value 0x" + parse(data, 0, realCount));
        write(otaCmdTx, data, realCount);
    }

    /**
     * Same as writeCmd, but it targets the data TX characteristic.
     */
    private void writeData(byte[] data, int realCount) {
        logd("Sending data, size= " + realCount + ", value 0x" + parse(data, 0, realCount));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending data, size= " + realCount + ", value 0x" + parse(data, 0, realCount));
        write(otaDataTx, data, realCount);
    }

    // Writes the data in packets of at most 20 bytes
    private void write(BluetoothGattCharacteristic characteristic, byte[] data, int realCount) {
        // Splits the bytes into 20-byte packets sent in order. For realCount 45, the remainder
        // goes 45, 25, 5, giving packets at offsets 0, 20 and 40 of sizes 20, 20 and 5. The first
        // failure is stored in mThrowable and ends the loop, and then the worker's OTA is stopped.
        // mThrowable is not cleared here, so a value set earlier also triggers the stop.
        int remainder = realCount;
        int offset = 0;
        while (remainder > 0) {
            try {
                write(characteristic, data, offset, Math.min(remainder, 20));
            } catch (UploadAbortedException e) {
                mThrowable = e;
                break;
            } catch (DfuException e) {
                mThrowable = e;
                break;
            } catch (DeviceDisconnectedException e) {
                mThrowable = e;
                break;
            }
            remainder -= 20;
            offset += 20;
        }
        if (mThrowable != null) {
            mWorkOnBoads.stopBluetoothOTA();
        }
    }

    /**
     * 给蓝牙发一个包
     *
     * @param characteristic
     * @param data
     * @param offset start of the packet in data
     * @param count packet size
     */
    protected void write(final BluetoothGattCharacteristic characteristic, final byte[] data, final int offset, final int count)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException {

        // Blocks while the upload is paused, before any state is checked.
        waitIfPaused();

        // Once the upload is aborted, has failed or a reset has been requested, nothing is
        // written. Only an abort throws here. An earlier error reaches the mError check below, and
        // a pending reset with no error returns normally while connected.
        if (mAborted || mError != 0 || mResetRequestSent) {
            logw("Upload terminated");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Upload terminated");

            // interrupt the upload
            if (mAborted)
                throw new UploadAbortedException();
        } else {
            // Reset the flag
            mReceivedData = null;
            // Old completion state must not satisfy the wait below, which should end only on this
            // packet's own callback.
            mError = 0;
            mRequestCompleted = false;

            final byte[] buffer;
            // A copy is made only for a slice. The third packet of a 45-byte array (offset 40,
            // count 5) copies 5 bytes, while passing a whole array skips the allocation.
            if (offset != 0 || data.length != count) {
                buffer = new byte[count];
                System.arraycopy(data, offset, buffer, 0, count);
            } else {
                // do not copy the data if written whole
                buffer = data;
            }

            // Write-without-response is forced whatever type the characteristic declares.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(buffer);
            logv("Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(buffer));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(buffer));

            logv("gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
            // Completion is reported through onCharacteristicWrite, which sets mRequestCompleted
            // or mError and notifies mLock.
            mGatt.writeCharacteristic(characteristic);

            // We have to wait for confirmation
            try {
                synchronized (mLock) {
                    // It keeps waiting while paused even after the write completes, so a pause
                    // stalls the sender here. A disconnect or an error ends the wait.
                    while ((!mRequestCompleted && mConnected && mError == 0) || mPaused) {
                        mLock.wait();
                    }
                }
            } catch (final InterruptedException e) {
                loge("Sleeping interrupted", e);
            }
        }
        // The error check comes before the disconnect check, so a failed write on a dropped link
        // reports mError's code.
        if (mError != 0)
            throw new DfuException("Unable to write 0x" + parse(data), mError);
        if (!mConnected)
            throw new DeviceDisconnectedException("Unable to write 0x" + parse(data) + ": device disconnected");
    }

    /**
     * 交换加密秘钥失败
     */
    private void onExchangeEncryptKeyFailed() {
        // Only stores the failure with code 7937. It neither stops the transfer nor wakes the
        // waiting thread.
        mThrowable = new DfuException("Exchange encrypt key failed", 7937);
    }

    /**
     * 最大进度
     *
     * @param max
     */
    private void onProgressMax(int max) {
        // Starts a new progress scale: the counter and the bytes sent for the current part both go
        // back to zero.
        logi("DFU max progress: " + max);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU max progress: " + max);

        mProgressMax = max;
        mProgress = 0;
        mProgressInfo.setBytesSent(0);
    }

    private void onProgress(int progress) {
        logi("DFU progress: " + progress);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU progress: " + progress);

        // Progress units are turned into bytes of the current image. With a 10000-byte image and a
        // maximum of 200, progress 50 gives 10000 * 50 / 200 = 2500 bytes. The multiplication
        // happens first in int arithmetic, and a maximum of 0 throws ArithmeticException.
        mProgress = progress;
        mProgressInfo.setBytesSent(mProgressInfo.getImageSizeInBytes() * mProgress / mProgressMax);
        // Reaching the maximum either wakes transmitImage after the last part or moves on to the
        // next part. Parts count from 1 and the list from 0, so when part 1 finishes, index 1 (the
        // second image) becomes part 2.
        if (mProgress == mProgressMax) {

            if (mProgressInfo.isLastPart()) {
                // Wake up the thread waiting in transmitImage
                notifyLock();
            } else {
                // Move on to the next part
                mProgressInfo.setPart(imageSizeInBytesList.get(mProgressInfo.getCurrentPart()), mProgressInfo.getCurrentPart() + 1);
            }
        }
    }

    private void onSpeed(float speedInKBps) {
        // Only logs the speed; it does not affect progress.
        logi("DFU speed: " + speedInKBps + "kB/s");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "DFU speed: " + speedInKBps + "kB/s");
    }

    /**
     * 传递数据
     *
     * @param intent
     * @param gatt
     */
    private void transmitImage(final Intent intent,
                            BluetoothGatt gatt) throws Throwable {
        // The handler and worker are created once per instance and reused if the transfer runs
        // again.
        if (mHandler == null) {
            mHandler = new Handler(this);
        }

        // 创建蓝牙相关
        if (mWorkOnBoads == null) {
            mWorkOnBoads = new WorkOnBoads(mService.getApplicationContext(), mHandler);
        }

        ArchiveInputStream.UserData[] userDatas = null;
        byte[] application = null;
        byte[] configuration = null;
        byte[] patch = null;

        // An archive supplies each image kind directly; a plain stream is read fully into a single
        // image.
        if (mFirmwareStream instanceof ArchiveInputStream) {
            ArchiveInputStream archiveInputStream = (ArchiveInputStream) mFirmwareStream;

            userDatas = archiveInputStream.getUserData();
            application = archiveInputStream.getApplication();
            configuration = archiveInputStream.getConfiguration();
            patch = archiveInputStream.getPatch();
        } else {
            byte[] firmware = FileUtils.read(mFirmwareStream);

            // For a plain stream the file type bits pick the image kind: bit 0x10000 means
            // configuration, otherwise 0x20000 means patch, and anything else means application.
            if ((mFileType & 0x10000) != 0) {
                configuration = firmware;
            } else if ((mFileType & 0x20000) != 0) {
                patch = firmware;
            } else {
                // Everything else is sent as application firmware
                application = firmware;
            }
        }

        // Effectively final copies let the anonymous worker capture them. responseWrap is a
        // one-slot box the worker fills with its last result, and null means it is still running.
        final ArchiveInputStream.UserData[] finalUserDatas = userDatas;
        final byte[] finalApplication = application;
        final byte[] finalConfiguration = configuration;
        final byte[] finalPatch = patch;
        final Integer[] responseWrap = new Integer[1];

        // These are reset before the thread starts, so the wait does not see an earlier run's
        // values. With both at 0, the progress test already counts as reached.
        mProgressMax = 0;
        mProgress = 0;
        mThrowable = null;
        // The worker's calls block, so they run on their own thread while this thread waits on
        // mLock. They stop at the first negative result, and the last result returned is the one
        // stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mWorkOnBoads.setEncrypt(false);
                int response = 0;
                if (finalUserDatas != null && finalUserDatas.length > 0) {
                    for (ArchiveInputStream.UserData userData : finalUserDatas) {
                        // burnAddr is passed as its decimal string form.
                        response = mWorkOnBoads.writeUserData(userData.data, String.valueOf(userData.burnAddr));
                        logi(String.format(Locale.ENGLISH,"WorkOnBoads.writeUserData to 0x%X return %d", userData.burnAddr, response));
                        if (response < 0) {
                            break;
                        }
                    }
                }

                // Each later image is loaded only if everything before it returned a non-negative
                // result.
                if (response >= 0 && finalApplication != null) {
                    response = mWorkOnBoads.loadBinary(finalApplication, 3);
                    logi(String.format(Locale.ENGLISH,"WorkOnBoads.loadBinary for application return %d", response));
                }

                if (response >= 0 && finalConfiguration != null) {
                    response = mWorkOnBoads.loadBinary(finalConfiguration, 4);
                    logi(String.format(Locale.ENGLISH,"WorkOnBoads.loadBinary for configuration return %d", response));
                }

                if (response >= 0 && finalPatch != null) {
                    response = mWorkOnBoads.loadBinary(finalPatch, 5);
                    logi(String.format(Locale.ENGLISH,"WorkOnBoads.loadBinary for patch return %d", response));
                }

                responseWrap[0] = response;
                // Publishing the result and notifying wakes the wait loop, which then re-checks
                // responseWrap.
                notifyLock();
            }
        }).start();

        // We have to wait for confirmation
        try {
            synchronized (mLock) {
                // && binds tighter than ||, so a pause keeps the wait going whatever else holds.
                // Otherwise it waits while connected, error-free and not aborted, and either the
                // worker has no result or it returned 0 with progress short of its maximum. For
                // example, a result of 0 at progress 150 of 200 keeps waiting until onProgress
                // reports 200.
                while ((responseWrap[0] == null || (responseWrap[0] == 0 && mProgress != mProgressMax))
                        && mConnected && mError == 0 && !mAborted || mPaused) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            loge("Sleeping interrupted", e);
        }

        // Abort is checked before disconnection and errors, so an abort that also drops the link
        // is reported as an abort.
        if (mAborted) {

            // 停止蓝牙OTA
            try {
                mWorkOnBoads.stopBluetoothOTA();
            } catch (Throwable ignore) {
                logw("Aborted, WorkOnBoads.stopBluetoothOTA(): " + Utils.getThrowableMessage(ignore));
            }

            throw new UploadAbortedException();
        }

        if (!mConnected) {
            throw new DeviceDisconnectedException("Unable to write firmware: device disconnected");
        }

        if (mError != 0) {
            throw new DfuException("Unable to write write firmware", mError);
        }

        if (responseWrap[0] != null) {
            // Maps the worker's result to an outcome: 0 clears mThrowable, each listed negative
            // code becomes a DfuException with its own code, and any other value uses 8191.
            // Whatever mThrowable held before is replaced.
            switch (responseWrap[0]) {
                case 0:
                    logi("OTA has been successful!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "OTA has been successful!");
                    mThrowable = null;
                    break;
                case -1201:
                    loge("OTA is not response!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "OTA is not response!");
                    mThrowable = new DfuException("OTA is not response", 7939);
                    break;
                case -1202:
                    loge("Send parameter error!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Send parameter error!");
                    mThrowable = new DfuException("Send parameter error", 7938);
                    break;
                case -1203:
                    loge("Too large a file to send!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Too large a file to send!");
                    mThrowable = new DfuException("Too large a file to send", 7940);
                    break;
                case -1403:
                    loge("Error sending upgrade package format!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Error sending upgrade package format!");
                    mThrowable = new DfuException("Error sending upgrade package format", 7941);
                    break;
                case -1402:
                    loge("Send load binary file error!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Send load binary file error!");
                    mThrowable = new DfuException("Send load binary file error", DfuBaseService.ERROR_FILE_ERROR);
                    break;
                case -1404:
                    loge("User Addr error!");
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "User Addr error!");
                    mThrowable = new DfuException("User Addr error", 7942);
                    break;
                default:
                    loge("unknown error: " + responseWrap[0]);
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "unknown error: " + responseWrap[0]);
                    mThrowable = new DfuException("unknown error: " + responseWrap[0], 8191);
                    break;
            }
        }

        // The reset is sent and the unlimited disconnect wait completes before any recorded
        // failure is thrown, so the device is reset after a failed transfer too.
        resetTarget();

        mService.waitUntilDisconnected();
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Disconnected by the remote device");

        if (mThrowable != null) {
            throw mThrowable;
        }

        // Even a successful result fails with 4104 if the progress counter stopped short of its
        // maximum.
        if (mProgressMax != mProgress) {
            throw new DfuException("Unable to write write firmware", 4104);
        }

        // This two-argument finalize is an overload, not Object.finalize.
        finalize(intent, false);
    }

    private void finalize(final Intent intent, final boolean fileActivated) {
        // refreshDeviceCache gets true when the file was activated or the bond is not kept. The
        // only caller passes false for fileActivated, so EXTRA_KEEP_BOND alone decides, and its
        // default of false gives true. The GATT is then closed, and completion is reported after a
        // 1400 ms wait.
        final boolean keepBond = intent.getBooleanExtra("com.obvelio.fundo.dfu.extra.EXTRA_KEEP_BOND", false);

        // Close the device
        mService.refreshDeviceCache(mGatt, fileActivated || !keepBond);
        mService.close(mGatt);

        mService.waitFor(1400);
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_COMPLETED);
    }
}
