/*
 * Switches the connected device into DFU mode through the command channel of the parent class,
 * after isClientCompatible and initialize have set rx and hwPlat. On platforms other than 0 and
 * -1, prepare sends the mark command, erases flash when hwPlat is 4, and returns false so the
 * upload continues on this connection. On 0 and -1 it marks, waits for the device to drop the
 * link, refreshes and closes the GATT, records an attempt count and addresses in the intent, and
 * restarts the service to reach the bootloader.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.SystemClock;

import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.fundo.dfu.internal.scanner.BootloaderScannerFactory;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.MiscPkt;

import java.util.concurrent.TimeoutException;

public class KctDfuPreparer extends KctCmdBaseDfuImpl {
    KctDfuPreparer(Intent intent, DfuBaseService service) {
        super(intent, service);
    }

    /**
     * 发送标记DFU模式指令。<br>
     * 硬件平台为 0 或未知时，断开连接后重启服务以连接 DFU bootloader；<br>
     * 其它平台直接继续升级（平台 4 先擦除 flash）。
     *
     * @return <code>true</code> if preparing completed and we have started the new service that will continue the upload, or the connection has been terminated with an error. <code>false</code> if preparing was not required and the upload may continue.
     */
    boolean prepare(final Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // The attempt count comes from earlier restarts; with hwPlat 0 or -1 and three attempts
        // already made, the method gives up with error 7936.
        final BluetoothGatt gatt = mGatt;
        final String address = gatt.getDevice().getAddress();
        int attempt = intent.getIntExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", 0);
        final boolean force = (hwPlat == 0 || hwPlat == -1) && attempt >= 3;

        if (force) {
            logw("Enter DFU mode failure");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Enter DFU mode failure");
            throw new DfuException("Unable enter DFU mode", 7936);
        }

        mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);
        // 先开启 Command RX 的 Notification，再发送指令
        enableCCCD(rx, NOTIFICATIONS);
        logd("Command RX Characteristic " + rx.getUuid() + " Notifications enabled");

        try {
            if (hwPlat != 0 && hwPlat != -1) {
                // On 0 and -1, earlier chunks of a split packet are written with response; other
                // platforms send them all without.
                markDfu(false);
            } else {
                mProgressInfo.setProgress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
                markDfu(true);
            }
        } catch (TimeoutException | UnsupportedOperationException e) {
            // A timeout or unsupported reply ends the run only when hwPlat is -1 (connection
            // terminated with 4104, return true). With hwPlat 0 the disconnect path continues;
            // other platforms go on to the erase step.
            if (hwPlat == -1) {
                loge(e.getMessage());
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, e.getMessage());
                mService.terminateConnection(gatt, 4104);
                return true;
            }
        }
        if (hwPlat != 0 && hwPlat != -1) {
            if (hwPlat == 4) {
                eraseFlash();
            }
            return false;
        }

        logi("Disconnecting the remote device...");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Disconnecting the remote device...");

        final long timeout = 3000L;
        // Start of the disconnect wait, reused below so that about 3000 ms in total pass before
        // the restart.
        long lTime = SystemClock.elapsedRealtime();
        // A true result is handled as the 3000 ms wait expiring, and the code then disconnects
        // from this side and waits again with no deadline.
        if (mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + timeout)) {
            logi("Wait device disconnect timeout (" + timeout + "ms), force gatt.disconnect()");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait device disconnect timeout (" + timeout + "ms), force gatt.disconnect()");
            gatt.disconnect();
            mService.waitUntilDisconnected();
        }
        logi("Disconnected by the remote device");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Disconnected by the remote device");

        // Refresh the device cache, depending on whether the Service Changed characteristic exists
        BluetoothGattService gatts = gatt.getService(GENERIC_ATTRIBUTE_SERVICE_UUID);
        // refreshDeviceCache receives true when the Generic Attribute service or its Service
        // Changed characteristic is absent.
        final boolean hasServiceChanged = gatts != null && gatts.getCharacteristic(SERVICE_CHANGED_UUID) != null;
        mService.refreshDeviceCache(gatt, !hasServiceChanged);
        mService.close(gatt);

        // The incremented count lets the next prepare enforce the three-attempt limit; both
        // addresses are stored for the restarted service.
        intent.putExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", ++attempt);
        intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_APP_DEVICE_ADDRESS", address);
        intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_ISP_DEVICE_ADDRESS", BootloaderScannerFactory.deviceAddressIncremented(address));

        final long waitDfuDevice = 3000; // 3s
        final long currentTime = SystemClock.elapsedRealtime();
        // Pads the time since disconnecting to 3000 ms. Example: if disconnecting took 1200 ms, it
        // waits 1800 ms; at 3000 ms or more it does not wait.
        if (currentTime - lTime < waitDfuDevice) {
            final long waitTill = waitDfuDevice - (currentTime - lTime);
            logi("Waiting " + waitTill + "ms for device DFU mode ready...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Waiting " + waitTill + "ms for device DFU mode ready...");
            mService.waitFor(waitTill);
        }

        // Signal DfuBaseService that we have completed preparing and that the DFU target is ready on the new address
        logi("Starting service that will connect to the DFU bootloader");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Starting service that will connect to the DFU bootloader");

        final Intent newIntent = new Intent();
        // fillIn copies the old intent's extras (attempt count, addresses, platform) plus its
        // component and package into the new intent.
        newIntent.fillIn(intent, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
        restartService(newIntent, true);
        return true;
    }

    /**
     * Sends key 0x10 with no value and requires reply key 0x11, else
     * UnsupportedOperationException. It returns true when the reply payload is empty or its first
     * byte is non-zero. Exceptions are logged and rethrown for prepare to handle, and prepare
     * ignores the returned value.
     */
    private boolean markDfu(final boolean enforceDfuMode) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException {
        try {
            logi("Mark DFU...");

            FunDoPkt pkt = FirmwarePkt.newBuilder()
                .setKey(0x10)
                .setValue(null)
                .build();

            final FunDoPkt rsp = execCmd(pkt, enforceDfuMode);

            if (rsp.getKey() != 0x11) {
                throw new UnsupportedOperationException("unsupported KCT cmd: 0x01 0x10");
            }
            byte[] rspValue = rsp.getPayload();
            final boolean done = rspValue.length <= 0 || rspValue[0] != 0;

            logi("Mark DFU done: " + done);
            return done;
        } catch (TimeoutException | UnsupportedOperationException e) {
            logi("Mark DFU: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Sends key 0xF1 and waits up to 5000 ms. The result is false only for a reply with key 0xF2
     * whose first payload byte is non-zero. Timeouts and unsupported replies are logged and
     * counted as done, and prepare ignores the result.
     */
    private boolean eraseFlash() throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        try {
            logi("Erase flash...");

            FunDoPkt pkt = MiscPkt.newBuilder()
                .setKey(0xF1)
                .setWaitResponseTimeout(5000L) // 等待超时时间
                .build();

            final FunDoPkt rsp = execCmd(pkt, false);
            boolean done = true;
            if (rsp.getKey() == 0xF2) {
                byte[] rspValue = rsp.getPayload();
                done = rspValue.length <= 0 || rspValue[0] == 0;
            }

            logi("Erase flash done: " + done);
            return done;
        } catch (TimeoutException | UnsupportedOperationException e) {
            logi("Erase flash: " + e.getMessage());
            return true;
        }
    }

    /**
     * Left empty: this object only prepares the device, and the upload itself runs elsewhere.
     */
    @Override
    public void performDfu(Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
    }
}
