/*
 * Runs a firmware update through the vendor FOTA library rather than through plain GATT writes.
 * initialize loads the whole application image into memory. performDfu then opens the linker's
 * link to the device and waits until it is ready. It hands the image to a FOTA manager and waits
 * again until the transfer ends, fails, is aborted or the device drops; it then commits the image,
 * waits for the disconnect and closes the GATT. Library callbacks reach the waiting thread only
 * through volatile flags and notifyLock.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.SystemClock;

import com.lorvevel.libfota.LorvevelFotaExListener;
import com.lorvevel.libfota.LorvevelFotaMgrEx;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.obvelio.fundo.dfu.internal.ArchiveInputStream;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.utils.FileUtils;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Hardware platform 10: the Lorvevel FOTA library writes the image over its own link to the race
 * service, then commits it, after which the device restarts with the new firmware.
 */
class LorvevelDfuImpl extends BaseDfuImpl {
    /**
     * One key names both the host listener and the FOTA listener, so each is removed by the same
     * key it was added under.
     */
    private static final String LISTENER_KEY = "LorvevelDfuImpl";
    /** the lowest battery level, in percent, at which the device takes the update */
    private static final int BATTERY_THRESHOLD = 30;
    /** vendor library error */
    private static final int ERROR_LIBRARY = 8191;

    private final DfuCallback.DfuGattCallback mBluetoothCallback = new BaseBluetoothGattCallback();

    private byte[] mFirmware;
    /**
     * mTransferCompleted, mFailure, mLinkReady and mLinkLost are written from listener callbacks
     * and read by the thread waiting in performDfu, hence volatile. A non-null mFailure means the
     * library reported a failure.
     */
    private volatile boolean mTransferCompleted;
    private volatile String mFailure;
    private volatile boolean mLinkReady;
    private volatile boolean mLinkLost;

    LorvevelDfuImpl(final Intent intent, final DfuBaseService service) {
        super(intent, service);
    }

    @Override
    public boolean isClientCompatible(final Intent intent, final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(UuidTable.LORVEVEL_GATT_SERVICE_UUID);
        return service != null
                && service.getCharacteristic(UuidTable.LORVEVEL_GATT_TX_UUID) != null
                && service.getCharacteristic(UuidTable.LORVEVEL_GATT_RX_UUID) != null;
    }

    @Override
    public boolean initialize(final Intent intent, final BluetoothGatt gatt, final int fileType, final InputStream firmwareStream,
                              final InputStream initPacketStream) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        super.initialize(intent, gatt, fileType, firmwareStream, initPacketStream);
        try {
            // A zip archive gives only its application.bin entry, and any other stream is read to
            // its end. A zip without application.bin yields null and is rejected below.
            mFirmware = firmwareStream instanceof ArchiveInputStream ? ((ArchiveInputStream) firmwareStream).getApplication() : FileUtils.read(firmwareStream);
        } catch (Exception e) {
            throw new DfuException("Error while reading firmware: " + e, DfuBaseService.ERROR_FILE_ERROR);
        }
        if (mFirmware == null || mFirmware.length == 0) {
            throw new DfuException("No application image in the firmware", DfuBaseService.ERROR_FILE_INVALID);
        }
        // Progress is counted in bytes of this one image; onProgressChanged converts the library's
        // percent to bytes.
        mProgressInfo.init(mFirmware.length, 1, 1);
        return true;
    }

    @Override
    public void performDfu(final Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);
        final String address = mGatt.getDevice().getAddress();
        final LorvevelLinker linker = new LorvevelLinker(mService.getApplicationContext());
        final GattLinkParam param = new GattLinkParam(address);
        // The FOTA manager runs over the linker's host for the address, which connect creates, and
        // sends at once on a connected host: it is made once the link is ready for race packets.
        final HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put(LISTENER_KEY, new HostStateListener() {
            @Override
            public void onHostConnected() {
                // Once the host is connected it is switched to the H4 transport and initialized.
                // Only onHostInitialized marks the link ready.
                linker.changeTransport(address, AbstractTransport.Type.H4);
                linker.init(address);
            }

            @Override
            public void onHostInitialized() {
                mLinkReady = true;
                notifyLock();
            }

            @Override
            public void onHostWaitingConnectable() {
            }

            @Override
            public void onHostDisconnected() {
                // A disconnect or error ends the wait with mLinkLost, which performDfu turns into
                // an exception.
                mLinkLost = true;
                notifyLock();
            }

            @Override
            public void onHostError(final int error) {
                mLinkLost = true;
                notifyLock();
            }
        });
        if (linker.connect(param, listeners) == null)
            throw new DeviceDisconnectedException("Unable to connect the FOTA link to " + address);
        // Waits with no time limit until one of the host callbacks sets a flag.
        waitUntil(() -> mLinkReady || mLinkLost, Long.MAX_VALUE, "Waiting for the FOTA link");
        // The host listener is removed right after the wait, so later host events no longer touch
        // the flags or wake the lock.
        linker.removeHostListener(address, LISTENER_KEY);
        // Either way the linker is disconnected first, and an abort is reported ahead of a lost
        // link.
        if (!mLinkReady) {
            linker.disconnect(address);
            if (mAborted)
                throw new UploadAbortedException();
            throw new DeviceDisconnectedException("Unable to connect the FOTA link to " + address);
        }
        final LorvevelFotaMgrEx fotaMgr = new LorvevelFotaMgrEx(address, linker, param);
        // The FOTA listener is attached before start, and the finally block removes it on every
        // path.
        fotaMgr.addLorvevelFotaListener(LISTENER_KEY, mFotaListener);
        try {
            fotaMgr.setBinaryFile(mFirmware, null);
            logi("Lorvevel FOTA start");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Lorvevel FOTA start");
            fotaMgr.start(param, BATTERY_THRESHOLD, false, false, false);
            try {
                synchronized (mLock) {
                    // Sleeps until the transfer ends, a failure is reported, the device
                    // disconnects or the user aborts. While paused it keeps sleeping whatever else
                    // has happened, and each callback calls notifyLock so the condition is checked
                    // again.
                    while ((!mTransferCompleted && mFailure == null && mConnected && !mAborted) || mPaused) {
                        mLock.wait();
                    }
                }
            } catch (final InterruptedException e) {
                loge("Sleeping interrupted", e);
            }
            // Checked in this order: an abort cancels the FOTA manager first, then a disconnect,
            // then a library failure, which carries error number 8191.
            if (mAborted) {
                fotaMgr.cancel();
                throw new UploadAbortedException();
            }
            if (!mConnected)
                throw new DeviceDisconnectedException("Unable to write firmware: device disconnected");
            if (mFailure != null)
                throw new DfuException(mFailure, ERROR_LIBRARY);

            // The device installs the image and restarts once it is committed.
            logi("Lorvevel FOTA transfer completed, commit");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Upload completed, commit");
            mProgressInfo.setProgress(DfuBaseService.PROGRESS_DISCONNECTING);
            fotaMgr.startCommitProcess();
            final long timeout = 10 * 1000;
            // Gives the device 10 s to drop the link itself. If it has not, as the log line says,
            // the local side disconnects and then waits with no limit.
            if (mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + timeout)) {
                logi("Wait device disconnect timeout (" + timeout + "ms), force gatt.disconnect()");
                mGatt.disconnect();
                mService.waitUntilDisconnected();
            }
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Disconnected by the remote device");
        } finally {
            fotaMgr.removeLorvevelFotaListener(LISTENER_KEY);
            linker.disconnect(address);
        }

        // EXTRA_KEEP_BOND defaults to false, so unless the intent sets it, refreshDeviceCache gets
        // true.
        final boolean keepBond = intent.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false);
        mService.refreshDeviceCache(mGatt, !keepBond);
        mService.close(mGatt);
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_COMPLETED);
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    private final LorvevelFotaExListener mFotaListener = new LorvevelFotaExListener() {
        @Override
        public void onProgressChanged(final int role, final int progress) {
            // Converts percent to bytes with integer math. For example, a 200000-byte image at 37
            // percent gives 200000 * 37 / 100 = 74000.
            mProgressInfo.setBytesSent(mFirmware.length * progress / 100);
        }

        @Override
        public void onCompleted() {
            // Only logs; the wait in performDfu ends on onTransferCompleted, not on this.
            logi("Lorvevel FOTA committed");
        }

        @Override
        public void onFailed(final int stageEnum, final int errorEnum) {
            // The stage and error numbers are kept only as text, which performDfu reports under
            // ERROR_LIBRARY.
            mFailure = "Lorvevel FOTA failed at stage " + stageEnum + ", error " + errorEnum;
            notifyLock();
        }

        @Override
        public void onTransferCompleted() {
            mTransferCompleted = true;
            notifyLock();
        }

        @Override
        public void onRhoNotification(final int data) {
        }

        @Override
        public void onDeviceRebooted() {
        }

        @Override
        public void onAgentChannelReceived(final boolean isAgent) {
        }
    };
}
