/*
 * Runs a firmware update over one BLE characteristic that carries both directions: commands go out
 * as writes without response and answers come back as notifications. initialize loads up to five
 * image buffers and their progress sizes. performDfu prepares the link and enables notifications.
 * It then either negotiates the update through enableDfuMode or, when the intent already holds a
 * resume point, goes straight to transmitImages, which sends each image as a start command,
 * numbered body packets and an end command, then ends the transfer and waits for the reboot. Every
 * DFU command passes through execute, which frames opcode and length, fragments the bytes in
 * writeData and parses the answer with the Pkt class family. When the device must reboot to enter
 * DFU mode, the resume point is stored in intent extras and the service is restarted with that
 * intent.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.obvelio.fundo.dfu.internal.ArchiveInputStream;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UnknownResponseException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.utils.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Holds per-run state: the image buffers filled by initialize, the characteristic found by
 * isClientCompatible and the acknowledgement interval PRNs computed in performDfu. The write flags
 * shared with the callback (mRequestCompleted, mError, mReceivedData, mResetRequestSent) are
 * inherited and are waited on through the inherited mLock.
 */
public class SiFliDfuImpl extends BaseDfuImpl {

    /** UUID of the SiFli DFU Service */
    public static final UUID UUID_DFU_SERVICE = UUID.fromString("00000000-0000-0000-6473-5f696c666973");
    /** UUID of the SiFli DFU Service characteristic for commands and data (Write Without Response, Notification) */
    public static final UUID UUID_DFU_RxTx = UUID.fromString("00000000-0000-0200-6473-5f696c666973");

    /**
     * Opcodes sent as the first two bytes, little-endian, of each command built by execute. The
     * *_RESPONSE codes are matched against the event field of a notification in RspPkt.valueOf to
     * choose the response class.
     */
    private static final int CMD_INIT_REQUEST = 0;
    private static final int CMD_INIT_RESPONSE = 1;
    private static final int CMD_INIT_COMPLETE = 2;
    private static final int CMD_RESUME_REQUEST = 3;
    private static final int CMD_RESUME_RESPONSE = 4;
    private static final int CMD_RESUME_COMPLETED = 5;
    private static final int CMD_IMAGE_SEND_START = 6;
    private static final int CMD_IMAGE_SEND_START_RESPONSE = 7;
    private static final int CMD_IMAGE_SEND_END = 8;
    private static final int CMD_IMAGE_SEND_END_RESPONSE = 9;
    private static final int CMD_IMAGE_SEND_PACKET = 10;
    private static final int CMD_IMAGE_SEND_PACKET_RESPONSE = 11;
    private static final int CMD_TRANSMISSION_END = 12;
    private static final int CMD_END = 13;
    private static final int CMD_FORCE_INIT_REQUEST = 14;

    /**
     * Framing values written into the first two bytes of every fragment by writeData: the category
     * byte, then a flag marking the fragment as a whole message, the first, a middle or the last
     * piece. Pkt.valueOf only parses a notification as a response when it carries this category
     * with FLAG_COMPLETE.
     */
    private static final int CATE_ID = 0x01;
    private static final int FLAG_COMPLETE = 0x00;
    private static final int FLAG_FIRST = 0x01;
    private static final int FLAG_CONTINUE = 0x02;
    private static final int FLAG_LAST = 0x03;

    /**
     * Image ids sent in the image start, body and end commands. transmitImages and hasNextImage
     * walk ids from IMG_ID_MIN to IMG_ID_MAX in ascending order, so this is also the upload order;
     * getImageById maps each id to its buffer.
     */
    private static final int IMG_ID_MIN = 0;
    private static final int IMG_ID_HCPU = IMG_ID_MIN;
    private static final int IMG_ID_LCPU = 1;
    private static final int IMG_ID_PATCH = 2;
    private static final int IMG_ID_RES = 3;
    private static final int IMG_ID_FONT = 4;
    private static final int IMG_ID_MAX = IMG_ID_FONT;

    /**
     * Result codes read from the result field of a response; enableDfuMode sorts some of them into
     * firmware-file errors and device errors, and resultDesc turns them into log text.
     */
    private static final int ERR_ERROR_INTERNAL = 0x40;
    private static final int ERR_OK = 0;
    private static final int ERR_GENERAL_ERROR = 1;
    private static final int ERR_PARAMETER_INVALID = 2;
    private static final int ERR_SPACE_NOT_ENOUGH = 3;
    private static final int ERR_NOT_READY = 4;
    private static final int ERR_HW_VERSION_ERROR = 5;
    private static final int ERR_SDK_VERSION_ERROR = 6;
    private static final int ERR_FW_VERSION_ERROR = 7;
    private static final int ERR_FW_INVALID = 8;
    private static final int ERR_CONTROL_PACKET_INVALID = 9;
    private static final int ERR_OTA_ONGOING = 10;
    private static final int ERR_USER_REJECT = 11;

    /**
     * Bytes of image data per body packet. A 1000-byte image is split into bodies of 548 and 452
     * bytes, and a resume point at body index n means n * 548 bytes were already sent.
     */
    private static final int IMAGE_BODY_LEN = 548;

    /**
     * Intent extras that carry the resume point (image id and last body index) from enableDfuMode
     * to transmitImages, also across the service restart that follows a reboot; -1 in both means
     * nothing has been sent yet.
     */
    private static final String EXTRA_RESUME_IMAGE_ID = "EXTRA_SiFli_DFU_RESUME_IMAGE_ID";
    private static final String EXTRA_RESUME_BODY_IDX = "EXTRA_SiFli_DFU_RESUME_BODY_IDX";

    /**
     * True when the command service is present; performDfu then skips the PHY and
     * connection-priority requests.
     */
    private boolean isInAppMode;
    /**
     * Parameter of the init, resume and force-init commands; initialize refuses to continue
     * without it.
     */
    private byte[] init;
    /**
     * Image buffers looked up by getImageById; a null buffer means that image is skipped during
     * upload.
     */
    private byte[] hcpu;
    private byte[] lcpu;
    private byte[] patch;
    private byte[] res;
    private byte[] font;
    /**
     * Number of body packets per acknowledged packet; performDfu replaces this default from the
     * MTU and imageStart sends it to the device.
     */
    private int PRNs = 5; // 合适的接收报文的通知频率
    /**
     * Sizes of the present images in upload order, used as the length of each progress part;
     * transmitImages indexes it by the current part number.
     */
    private List<Integer> imageSizeInBytesList = new ArrayList<>();
    /**
     * Handed out by getGattCallback, so its write and notification events drive the waits in
     * writePacket.
     */
    private final SiFliBluetoothCallback mBluetoothCallback = new SiFliBluetoothCallback();
    /**
     * Set by isClientCompatible and used for every write and for notifications, so
     * isClientCompatible has to run before performDfu.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Package-private; the per-run state is filled later by isClientCompatible and initialize.
     */
    SiFliDfuImpl(Intent intent, DfuBaseService service) {
        super(intent, service);
    }

    /**
     * Accepts the device only if the DFU service exists and its characteristic supports both
     * notify and write-without-response. Only on success does it remember the characteristic and
     * record app mode, so a false return leaves both fields untouched.
     */
    @Override
    public boolean isClientCompatible(Intent intent, BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // For the SiFli DFU service, check also if it has the exact characteristic
        final BluetoothGattService dfuService = gatt.getService(UUID_DFU_SERVICE);
        if (dfuService == null)
            return false;

        final BluetoothGattCharacteristic controlPointCharacteristic = dfuService.getCharacteristic(UUID_DFU_RxTx);
        if (controlPointCharacteristic == null)
            return false;

        // Each bitwise test gives zero when its property bit is missing, so either missing
        // property rejects the device.
        if ((controlPointCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0 ||
                (controlPointCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0
        ) {
            return false;
        }

        characteristic = controlPointCharacteristic;
        // 使用判断 CMD 定制 Service 存在来判断是否 App 模式
        isInAppMode = gatt.getService(KctDfuPreparer.UUID_CMD_SERVICE) != null;
        return true;
    }

    /**
     * Runs the base initialization first and stops on failure. An archive may hold several images,
     * each counted as one progress part; a plain stream is one part, whose bytes go into the
     * buffer chosen by the fileType bits.
     */
    @Override
    public boolean initialize(Intent intent, BluetoothGatt gatt, int fileType, InputStream firmwareStream, InputStream initPacketStream) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        boolean result = super.initialize(intent, gatt, fileType, firmwareStream, initPacketStream);
        if (!result) {
            return false;
        }
        int parts;
        if (firmwareStream instanceof ArchiveInputStream) {
            ArchiveInputStream dfuStream = (ArchiveInputStream) firmwareStream;
            // A system init packet takes precedence over an application init packet; with neither,
            // the update cannot start.
            this.init = dfuStream.getSystemInit();
            if (this.init == null) {
                this.init = dfuStream.getApplicationInit();
            }
            if (this.init == null)
                throw new DfuException("Error while reading init file. Did you set the init file?", 4107);

            // When the archive has no dedicated hcpu image, the application image fills image id
            // 0.
            this.hcpu = dfuStream.getHcpu();
            if (this.hcpu == null) {
                this.hcpu = dfuStream.getApplication();
            }
            this.lcpu = dfuStream.getLcpu();
            this.patch = dfuStream.getPatch();
            this.res = dfuStream.getRes();
            this.font = dfuStream.getFont();

            // Sizes are appended in the same order as the image ids, hcpu through font, so
            // progress part k matches the k-th present image in upload order. Example: an archive
            // with hcpu and res gives the list [hcpu length, res length] and parts = 2.
            parts = 0;
            if (this.hcpu != null) {
                imageSizeInBytesList.add(this.hcpu.length);
                ++parts;
            }
            if (this.lcpu != null) {
                imageSizeInBytesList.add(this.lcpu.length);
                ++parts;
            }
            if (this.patch != null) {
                imageSizeInBytesList.add(this.patch.length);
                ++parts;
            }
            if (this.res != null) {
                imageSizeInBytesList.add(this.res.length);
                ++parts;
            }
            if (this.font != null) {
                imageSizeInBytesList.add(this.font.length);
                ++parts;
            }
        } else {
            // A plain firmware stream still needs a separate init packet stream.
            if (mInitPacketStream == null)
                throw new DfuException("Error while reading init file. Did you set the init file?", 4107);

            parts = 1;

            try {
                // Each fileType bit selects which buffer receives the stream content; the hcpu
                // buffer accepts two different bits.
                if (((fileType & 0x40000) > 0) ||
                        ((fileType & 4) > 0)
                ) {
                    this.hcpu = FileUtils.read(mFirmwareStream);
                }
                if ((fileType & 0x80000) > 0) {
                    this.lcpu = FileUtils.read(mFirmwareStream);
                }
                if ((fileType & 0x20000) > 0) {
                    this.patch = FileUtils.read(mFirmwareStream);
                }
                if ((fileType & 0x100000) > 0) {
                    this.res = FileUtils.read(mFirmwareStream);
                }
                if ((fileType & 0x200000) > 0) {
                    this.font = FileUtils.read(mFirmwareStream);
                }
            } catch (Throwable e) {
                // Any failure while reading, runtime errors included, is reported as a file error.
                logw("Error while reading file: " + e);
                throw new DfuException("Error while reading file. Did you set the file?", DfuBaseService.ERROR_FILE_ERROR);
            }
            // The single part uses the size the base class recorded in mProgressInfo.
            imageSizeInBytesList.add(mProgressInfo.getImageSizeInBytes());
        }
        // Progress starts at part 1 of parts, with the first present image's size as the current
        // part length.
        mProgressInfo.init(imageSizeInBytesList.get(0), 1, parts);
        return true;
    }

    /**
     * Prepares the link (MTU, PHY, priority, notifications) and derives PRNs, then picks a path.
     * With a stored resume point the images are sent at once; otherwise enableDfuMode negotiates
     * first, and the images are sent in this run only when it reports no reboot.
     */
    @Override
    public void performDfu(Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        logd("performDfu");
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);
        BluetoothGatt gatt = mGatt;

        // The requested MTU is capped at 247; getIntExtra falls back to 247 only when the extra
        // holds no int.
        if (intent.hasExtra("com.obvelio.fundo.dfu.extra.EXTRA_MTU") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int mtu = intent.getIntExtra("com.obvelio.fundo.dfu.extra.EXTRA_MTU", 247);
            if (mtu > 247)
                mtu = 247;
            logi("Requesting MTU = " + mtu);
            requestMtu(mtu);
        }
        // PHY and connection priority are only changed outside app mode, and the PHY request needs
        // API level 26.
        if (!isInAppMode && Build.VERSION.SDK_INT >= 26) {
            logi("gatt.setPreferredPhy(PHY_LE_2M_MASK, PHY_LE_2M_MASK, PHY_OPTION_NO_PREFERRED)");
            mService.sendLogBroadcast(0, "gatt.setPreferredPhy(PHY_LE_2M_MASK, PHY_LE_2M_MASK, PHY_OPTION_NO_PREFERRED)");
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        }
        if (!isInAppMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logi("gatt.requestConnectionPriority(CONNECTION_PRIORITY_HIGH)");
            mService.sendLogBroadcast(0, "gatt.requestConnectionPriority(CONNECTION_PRIORITY_HIGH)");
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            // Pauses 500 ms after the priority request, before notifications are enabled.
            mService.waitFor(500);
        }

        // Enable notifications
        enableCCCD(characteristic, NOTIFICATIONS);
        logd("Characteristic " + characteristic.getUuid() + " Notifications enabled");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Characteristic " + characteristic.getUuid() + " Notifications enabled");

        // mBuffer holds one write's payload (the log adds 3 to report the MTU), so PRNs = 1220 /
        // payload, clamped to 1..10. Example: MTU 247 gives 244 bytes and PRNs = 5; MTU 23 gives
        // 20 bytes, 61, clamped to 10; MTU 185 gives 182 bytes and PRNs = 6.
        PRNs = (1220 / mBuffer.length);
        PRNs = PRNs < 1 ? 1 : PRNs > 10 ? 10 : PRNs;
        logi("MTU: " + (mBuffer.length + 3) + ", PRNs (Packet Receipt Notification): " + PRNs);

        // The body-index extra is only present after enableDfuMode stored a resume point, as in
        // the service run started by the reboot path.
        final boolean resume = intent.hasExtra(EXTRA_RESUME_BODY_IDX);
        // Only UnknownResponseException is caught below, where it is logged and the connection is
        // ended with 4104; other failures propagate to the service.
        try {
            if (resume) {
                transmitImages(intent, gatt);
            } else {
                // A true result means the service was already restarted after a device reboot, so
                // this run must not upload.
                if (!enableDfuMode(intent, gatt)) {
                    transmitImages(intent, gatt);
                }
            }
        } catch (UnknownResponseException e) {
            loge(e.getMessage());
            mService.sendLogBroadcast(20, e.getMessage());
            mService.terminateConnection(gatt, 4104);
        }
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * Cleanup after a successful upload: the device cache is refreshed when a fast refresh is
     * asked for or the bond is not to be kept, then the GATT client is closed and, after a 1400 ms
     * pause, progress is set to completed. It shares the name of Object.finalize but has different
     * parameters, and is called only from transmitImages.
     */
    private void finalize(final Intent intent, final boolean fastRefresh) {
        final boolean keepBond = intent.getBooleanExtra("com.obvelio.fundo.dfu.extra.EXTRA_KEEP_BOND", false);
        mService.refreshDeviceCache(mGatt, fastRefresh || !keepBond);
        mService.close(mGatt);
        mService.waitFor(1400);
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_COMPLETED);
    }

    /**
     * Negotiates the update: tries init, falls back to resume when an update is already ongoing,
     * and to force-init when neither ends in ERR_OK. It records in intent extras where
     * transmitImages must start. Returns true when the device reboots and the service has been
     * restarted, false when the upload can continue on this connection.
     */
    private boolean enableDfuMode(final Intent intent, final BluetoothGatt gatt) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        int dfuMode = intent.getIntExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", 0);
        // The counter is raised by one each time this method restarts the service; at 3 or more
        // the method fails before sending anything.
        if (dfuMode >= 3) {
            logw("Enter DFU mode failure");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "Enter DFU mode failure");
            throw new DfuException("Unable enter DFU mode", 7936);
        }
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
        // Stays null after an init timeout, which leads to a force-init below.
        InitRspPkt initRsp = null;
        try {
            initRsp = init(gatt, init);
            // ERR_OTA_ONGOING means the device holds an unfinished update, so a resume request
            // asks for its position.
            if (initRsp.result == ERR_OTA_ONGOING) {
                logi("Init DFU response ongoing, then resume");
                initRsp = resume(gatt, init);
                if (initRsp.result == ERR_OK) {
                    ResumeRspPkt resumeRsp = (ResumeRspPkt) initRsp;
                    // restart == 1 asks for a fresh start; the ids cleared here are later replaced
                    // by 0.
                    if (resumeRsp.restart == 1) {
                        resumeRsp.imageId = -1;
                        resumeRsp.bodyIdx = -1;
                    } else {
                        // Otherwise the reported position is checked against the local images: a
                        // missing image, or a body index above that image's body count, sets the
                        // result to -1, which is not ERR_OK, so a force-init follows. Example: a
                        // 1000-byte image has 2 bodies, so a reported bodyIdx of 3 forces init.
                        final byte[] imageData = getImageById(resumeRsp.imageId);
                        if (imageData == null) {
                            logw("Resume image not exists, will force init.");
                            initRsp.result = -1;
                        } else {
                            if (calcNumberOfBodyOfImage(imageData) < resumeRsp.bodyIdx) {
                                logw("Resume image body index not valid, will force init.");
                                initRsp.result = -1;
                            }
                        }
                    }
                }
            }
        } catch (DfuException err) {
            // Only error number 7939, which the init and resume helpers use for a missing
            // response, is absorbed. initRsp then stays null after an init timeout, or keeps the
            // init response with ERR_OTA_ONGOING after a resume timeout, and both lead to
            // force-init.
            if (err.getErrorNumber() != 7939)
                // Unable to send opcode
                throw err;
        }

        // These results end the update without trying force-init: firmware-file problems are
        // reported as a file error, device-side problems with 8191.
        if (initRsp != null) {
            if (initRsp.result == SiFliDfuImpl.ERR_FW_VERSION_ERROR
                    || initRsp.result == SiFliDfuImpl.ERR_FW_INVALID
                    || initRsp.result == SiFliDfuImpl.ERR_CONTROL_PACKET_INVALID) {
                // 固件问题
                throw new DfuException("Unable enter DFU mode (" + initRsp.resultDesc() + ")", DfuBaseService.ERROR_FILE_ERROR);
            } else if (initRsp.result == SiFliDfuImpl.ERR_SPACE_NOT_ENOUGH
                    || initRsp.result == SiFliDfuImpl.ERR_HW_VERSION_ERROR
                    || initRsp.result == SiFliDfuImpl.ERR_SDK_VERSION_ERROR
                    || initRsp.result == SiFliDfuImpl.ERR_USER_REJECT) {
                // 设备问题
                throw new DfuException("Unable enter DFU mode (" + initRsp.resultDesc() + ")", 8191);
            }
        }

        // No response or any other non-OK result, including the -1 set above, leads to a
        // force-init, whose result must then be ERR_OK.
        if (initRsp == null || initRsp.result != ERR_OK) {
            initRsp = forceInit(gatt, init);
        }

        // After force-init, firmware-file results still map to a file error and every other
        // failure maps to 8191.
        if (initRsp.result != ERR_OK) {
            if (initRsp.result == SiFliDfuImpl.ERR_FW_VERSION_ERROR
                    || initRsp.result == SiFliDfuImpl.ERR_FW_INVALID
                    || initRsp.result == SiFliDfuImpl.ERR_CONTROL_PACKET_INVALID) {
                // 固件问题
                throw new DfuException("Unable enter DFU mode (" + initRsp.resultDesc() + ")", DfuBaseService.ERROR_FILE_ERROR);
            } else {
                // 设备问题
                throw new DfuException("Unable enter DFU mode (" + initRsp.resultDesc() + ")", 8191);
            }
        }

        // The reboot byte decides between continuing on this connection and restarting the
        // service; a missing byte leaves -1, which counts as no reboot.
        boolean willReboot = initRsp.reboot == 1;
        // ResumeRspPkt extends InitRspPkt, so this check is what separates the resume path from
        // the init and force-init paths.
        if (initRsp instanceof ResumeRspPkt) {
            ResumeRspPkt resumeRsp = (ResumeRspPkt) initRsp;
            // The complete command is written with the reset flag set when a reboot follows, so a
            // disconnect during that write is not an error.
            resumeComplete(gatt, resumeRsp.result, willReboot);
            intent.putExtra(EXTRA_RESUME_IMAGE_ID, resumeRsp.imageId);
            intent.putExtra(EXTRA_RESUME_BODY_IDX, resumeRsp.bodyIdx);
            // 重新开始时从第一个图片开始发送
            if (resumeRsp.restart == 1) {
                // Body index 0 becomes body 1 in transmitImages, the same start as -1.
                intent.putExtra(EXTRA_RESUME_IMAGE_ID, 0);
                intent.putExtra(EXTRA_RESUME_BODY_IDX, 0);
            }
        } else {
            initComplete(gatt, initRsp.result, willReboot);
            // 先存入 -1 位置，表示未开始
            intent.putExtra(EXTRA_RESUME_IMAGE_ID, -1);
            intent.putExtra(EXTRA_RESUME_BODY_IDX, -1);
        }
        // Waits up to 10 s for the device to drop the link; a true return is handled as a timeout,
        // and the link is then closed from this side.
        if (willReboot) {
            final long DISCONNECT_TIMEOUT = 10 * 1000;
            logi("Wait disconnect or " + DISCONNECT_TIMEOUT + "ms...");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect or " + DISCONNECT_TIMEOUT + "ms...");
            if (mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + DISCONNECT_TIMEOUT)) {
                logi("Wait disconnect timeout (" + DISCONNECT_TIMEOUT + "ms), disconnecting the remote device...");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Wait disconnect timeout, disconnecting the remote device...");
                gatt.disconnect();
                mService.waitUntilDisconnected();
                logi("Disconnected by the remote device");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Disconnected by the remote device");
            }
            mService.close(gatt);
            // The counter and the device address are stored in the intent, so the restarted
            // service reconnects to the same address and sees how many reboots already happened.
            intent.putExtra("com.obvelio.fundo.dfu.EXTRA_ENABLE_DFU_MODE_ATTEMPT", ++dfuMode);
            final String address = gatt.getDevice().getAddress();
            intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_APP_DEVICE_ADDRESS", address);
            intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_ISP_DEVICE_ADDRESS", address);
            logi("Restarting service that will upload application");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Restarting service that will upload application");
            // Restart the same service
            final Intent newIntent = new Intent();
            // The flags make fillIn copy the component and package, so the new intent targets the
            // same service, and the extras, resume point included, are carried over.
            newIntent.fillIn(intent, Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
            // The retry counter starts from zero in the new run.
            newIntent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_DFU_ATTEMPT", 0);
            mService.startService(newIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uploads every present image from the stored resume point onwards, then sends the end
     * command, waits for the reboot and finalizes. Extras of -1 map to image 0, body 1; a stored
     * body index n means body n is done and body n + 1 comes next.
     */
    private void transmitImages(final Intent intent, final BluetoothGatt gatt) throws DeviceDisconnectedException, UploadAbortedException, DfuException, UnknownResponseException {
        int imageId = intent.getIntExtra(EXTRA_RESUME_IMAGE_ID, -1);
        int bodyIdx = intent.getIntExtra(EXTRA_RESUME_BODY_IDX, -1);
        imageId = imageId < 0 ? 0 : imageId;
        bodyIdx = bodyIdx < 0 ? 1 : bodyIdx + 1;

        // Each present image with an id below imageId - 1 moves progress forward by one part,
        // using the size stored for the current part index.
        if (imageId > 0) {
            for (int i = 0; i < imageId - 1; ++i) {
                if (getImageById(i) != null) {
                    mProgressInfo.setPart(imageSizeInBytesList.get(mProgressInfo.getCurrentPart()), mProgressInfo.getCurrentPart() + 1);
                }
            }
        }
        // Bytes already sent in the resumed image are counted up front. Example: a stored body
        // index of 30 gives bodyIdx 31 and 30 * 548 = 16440 bytes sent.
        if (bodyIdx > 1) {
            mProgressInfo.setBytesSent((bodyIdx - 1) * IMAGE_BODY_LEN);
        }
        // The update clause resets bodyIdx to 1 after the first image, so only the resumed image
        // starts part-way.
        for (int i = imageId; i <= IMG_ID_MAX; ++i, bodyIdx = 1) {
            final byte[] imageData = getImageById(i);
            if (imageData != null) {
                final boolean hasNextImage = hasNextImage(i);
                transmitImage(intent, gatt, imageData, i, bodyIdx, hasNextImage);
                // The progress part is only advanced when another image follows, so the last image
                // stays the final part.
                if (hasNextImage) {
                    mProgressInfo.setPart(imageSizeInBytesList.get(mProgressInfo.getCurrentPart()), mProgressInfo.getCurrentPart() + 1);
                }
            }
        }

        // The end command is written with the reset flag, so a disconnect it causes is tolerated,
        // and the reboot wait follows.
        dfuEnd(gatt);
        waitDeviceReboot(gatt);
        finalize(intent, false);
    }

    /**
     * Sends the init packet with the init opcode and waits up to 2.5 s for an init response. A
     * timeout becomes DfuException 7939, which enableDfuMode absorbs; an
     * IndexOutOfBoundsException, which includes a notification too short for RspPkt.valueOf to
     * read its event field, becomes 4104.
     */
    private InitRspPkt init(final BluetoothGatt gatt, final byte[] initData) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Init DFU parameters...");
        try {
            final RspPkt rspPkt = execute(CMD_INIT_REQUEST, initData, 2500L, false);
            // Any other response class, such as a plain RspPkt for an unknown event, is rejected
            // with the raw bytes attached.
            if (!(rspPkt instanceof InitRspPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_INIT_REQUEST);
            }
            InitRspPkt initPkt = (InitRspPkt) rspPkt;
            logi("Init DFU parameters response result=" + initPkt.result + "(" + initPkt.resultDesc() + "), reboot=" + initPkt.reboot);
            return initPkt;
        } catch (final TimeoutException e) {
            logi("Timeout while sending init DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Timeout while sending init DFU parameters");
            throw new DfuException("Unable to send init DFU parameters", 7939);
        } catch (final IndexOutOfBoundsException e) {
            logi("Error while sending init DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Error while sending init DFU parameters");
            throw new DfuException("Unable to send init DFU parameters", 4104);
        }
    }

    /**
     * Same exchange as init but with the resume opcode; the answer must parse as ResumeRspPkt,
     * which adds the restart flag and the device's image id and body index.
     */
    private ResumeRspPkt resume(final BluetoothGatt gatt, final byte[] initData) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Resume DFU parameters...");
        try {
            final RspPkt rspPkt = execute(CMD_RESUME_REQUEST, initData, 2500L, false);
            if (!(rspPkt instanceof ResumeRspPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_RESUME_REQUEST);
            }
            ResumeRspPkt resumePkt = (ResumeRspPkt) rspPkt;
            logi("Resume DFU parameters response result=" + resumePkt.result + "(" + resumePkt.resultDesc() + "), reboot=" + resumePkt.reboot +
                    ", restartFromFirst=" + resumePkt.restart + ", imageId=" + resumePkt.imageId + ", bodyIdx=" + resumePkt.bodyIdx);
            return resumePkt;
        } catch (final TimeoutException e) {
            logi("Timeout while sending resume DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Timeout while sending resume DFU parameters");
            throw new DfuException("Unable to send resume DFU parameters", 7939);
        } catch (final IndexOutOfBoundsException e) {
            logi("Error while sending resume DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Error while sending resume DFU parameters");
            throw new DfuException("Unable to send resume DFU parameters", 4104);
        }
    }

    /**
     * Same exchange with the force-init opcode, used when init or resume did not end in ERR_OK;
     * its answer uses the init layout.
     */
    private InitRspPkt forceInit(final BluetoothGatt gatt, final byte[] initData) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Force init DFU parameters...");
        try {
            final RspPkt rspPkt = execute(CMD_FORCE_INIT_REQUEST, initData, 2500L, false);
            if (!(rspPkt instanceof InitRspPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_FORCE_INIT_REQUEST);
            }
            InitRspPkt initPkt = (InitRspPkt) rspPkt;
            logi("Force init DFU parameters response result=" + initPkt.result + "(" + initPkt.resultDesc() + "), reboot=" + initPkt.reboot);
            return initPkt;
        } catch (final TimeoutException e) {
            logi("Timeout while sending force init DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Timeout while sending force init DFU parameters");
            throw new DfuException("Unable to send force init DFU parameters", 7939);
        } catch (final IndexOutOfBoundsException e) {
            logi("Error while sending force init DFU parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Error while sending force init DFU parameters");
            throw new DfuException("Unable to send force init DFU parameters", 4104);
        }
    }

    /**
     * Tells the device with a single byte whether init succeeded, 1 for ERR_OK and 0 otherwise,
     * without waiting for an answer; execute reports the skipped wait as TimeoutException, which
     * is expected here.
     */
    private void initComplete(final BluetoothGatt gatt, int result, boolean reboot) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Sending init DFU complete...");
        final byte[] data = {(byte) (result == ERR_OK ? 1 : 0)};
        try {
            execute(CMD_INIT_COMPLETE, data, 0L, reboot);
        } catch (final TimeoutException e) {
            // 不需要响应
        }
        logi("Init DFU complete sent");
    }

    /**
     * Resume counterpart of initComplete: the same one-byte success flag, sent with the
     * resume-completed opcode and no wait for an answer.
     */
    private void resumeComplete(final BluetoothGatt gatt, int result, boolean reboot) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Sending resume DFU complete...");
        final byte[] data = {(byte) (result == ERR_OK ? 1 : 0)};
        try {
            execute(CMD_RESUME_COMPLETED, data, 0L, reboot);
        } catch (final TimeoutException e) {
            // 不需要响应
        }
        logi("Resume DFU complete sent");
    }

    /**
     * Sends one image: a start command that must return ERR_OK, the bodies from beginBodyIdx to
     * the last one, and an end command that must return ERR_OK. Only every PRNs-th body and the
     * last one wait for an acknowledgement; the others are written without waiting.
     */
    private void transmitImage(final Intent intent, final BluetoothGatt gatt, final byte[] image, int imageId, int beginBodyIdx, final boolean hasNextImage)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Transmitting image... (imageId=" + imageId + ", length=" + image.length + ", beginBodyIdx=" + beginBodyIdx + ")");

        final StartTransImageRspPkt startTransImageRspPkt = imageStart(gatt, image, imageId);
        if (startTransImageRspPkt.result != ERR_OK) {
            throw new DfuException("Unable transmit image (" + startTransImageRspPkt.resultDesc() + ")", 8191);
        }

        final int bodyNumber = calcNumberOfBodyOfImage(image);
        long timeout;
        // Reused for full bodies; its 6-byte header holds image id, body index and body length,
        // each 16-bit little-endian.
        byte[] packet = new byte[IMAGE_BODY_LEN + 6];
        for (int bodyIdx = beginBodyIdx; bodyIdx <= bodyNumber; ++bodyIdx) {
            // Example with a 1000-byte image: body 1 starts at 0 with 548 bytes, body 2 starts at
            // 548 with 452 bytes and gets a new 458-byte packet.
            int bodySegStart = (bodyIdx - 1) * IMAGE_BODY_LEN;
            int bodySegLen = Math.min(IMAGE_BODY_LEN, image.length - bodySegStart);

            // Only the last body can be shorter, so the smaller packet is allocated once and its
            // length stays header plus data.
            if (bodySegLen < IMAGE_BODY_LEN) {
                packet = new byte[bodySegLen + 6];
            }

            packet[0] = (byte) imageId;
            packet[1] = (byte) (imageId >>> 8);
            packet[2] = (byte) bodyIdx;
            packet[3] = (byte) (bodyIdx >>> 8);
            packet[4] = (byte) bodySegLen;
            packet[5] = (byte) (bodySegLen >>> 8);
            System.arraycopy(image,bodySegStart, packet, 6, bodySegLen);
            TransImageRepPkt rspPkt;
            try {
                // 每 PRNs 个包及最后一个包等待响应
                if (bodyIdx % PRNs == 0 || bodyIdx == bodyNumber) {
                    timeout = 5000;
                } else {
                    timeout = 0;
                }
                rspPkt = sendImageBodyPacket(gatt, packet, bodyNumber, bodyIdx, timeout);
                // Progress counts the end of this body within the image, whether or not a response
                // arrived.
                mProgressInfo.setBytesSent(bodySegStart + bodySegLen);

                // Once an acknowledged body lies more than 10 past the starting body, the retry
                // counter in the intent is reset, so a later failure counts as a fresh attempt.
                if (timeout > 0 && (rspPkt != null && rspPkt.result == ERR_OK) && (bodyIdx > beginBodyIdx + 10) ) {
                    // 发包成功, 重置重传次数
                    intent.putExtra("com.obvelio.fundo.dfu.extra.EXTRA_DFU_ATTEMPT", 0);
                }

            } catch (final TimeoutException e) {
                // 等待响应超时，继续发送下一包
            }
        }

        // hasNextImage tells the device whether another image follows.
        final EndTransImageRspPkt endTransImageRspPkt = imageEnd(gatt, imageId, hasNextImage);
        if (endTransImageRspPkt.result != ERR_OK) {
            throw new DfuException("Unable transmit image (" + endTransImageRspPkt.resultDesc() + ")", 8191);
        }
        logi("Transmit image (imageId=" + imageId + ", length=" + image.length + ") complete");
    }

    /**
     * Sends the transmission-end command with one zero byte and the reset flag, so a failed write
     * or disconnect while the device restarts raises no error.
     */
    private void dfuEnd(final BluetoothGatt gatt) throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException {
        logi("Sending end DFU...");
        try {
            execute(CMD_TRANSMISSION_END, new byte[]{0x00}, 0, true);
        } catch (final TimeoutException e) {
            // 不需要响应
        }
        logi("Send end DFU complete");
    }

    /**
     * Waits for the device to drop the link after the end command, forcing a disconnect after 10
     * s, then pads the total wait to 10 s from the start before finalize runs. Example: a
     * disconnect after 3 s leaves 7 s of extra waiting; one after 12 s leaves none.
     */
    private void waitDeviceReboot(final BluetoothGatt gatt) {
        // The device will disconnect after sending CMD_TRANSMISSION_END
        logi("All image uploaded, Restarting device...");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_WARNING, "All image uploaded, Restarting device...");
        // Sets a 60000 ms maximum for the reboot step on the progress object before reporting it.
        mProgressInfo.setRebootForInstallMaxTimeout(60000L);
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_REBOOTING);
        final long startWaitTime = SystemClock.elapsedRealtime();
        final long timeout = 10 * 1000;
        // A true return is handled as a timeout: the link is closed from this side and the wait
        // continues without a limit.
        if (mService.waitUntilDisconnected(SystemClock.elapsedRealtime() + timeout)) {
            logi("Wait device disconnect timeout (" + timeout + "ms), force gatt.disconnect()");
            gatt.disconnect(); // 强行关闭 GATT 连接
            mService.waitUntilDisconnected(); // 无限等待直到断开
        }
        logi("Disconnected by the remote device");

        // 前面已等一段时间
        final long spendTime = SystemClock.elapsedRealtime() - startWaitTime;
        // Can be negative; it is only used when less than 10 s have passed.
        final long extraTime = 10 * 1000 - spendTime;
        if (spendTime < 10 * 1000) {
            logi("Waiting " + extraTime + "ms for device ready...");
            mService.waitFor(extraTime);
        }
    }

    /**
     * Builds a 10-byte parameter block: image length and body count as 32-bit little-endian, then
     * PRNs and the image id as single bytes, and waits up to 180 s for the start response.
     * Example: a 1000-byte image gives length bytes E8 03 00 00 and body count 02 00 00 00.
     */
    private StartTransImageRspPkt imageStart(final BluetoothGatt gatt, final byte[] image, int imageId) throws DeviceDisconnectedException, DfuException, UploadAbortedException,
            UnknownResponseException {
        logi("Start transmit image parameters: imageId=" + imageId + ", length=" + image.length + " ...");

        final byte[] data = new byte[10];
        data[0] = (byte) (image.length);
        data[1] = (byte) (image.length >>> 8);
        data[2] = (byte) (image.length >>> 16);
        data[3] = (byte) (image.length >>> 24);
        final int bodyNumber = calcNumberOfBodyOfImage(image);
        data[4] = (byte) (bodyNumber);
        data[5] = (byte) (bodyNumber >>> 8);
        data[6] = (byte) (bodyNumber >>> 16);
        data[7] = (byte) (bodyNumber >>> 24);
        data[8] = (byte) (PRNs);
        data[9] = (byte) (imageId);

        try {
            final RspPkt rspPkt = execute(CMD_IMAGE_SEND_START, data, 180000L, false);
            if (!(rspPkt instanceof StartTransImageRspPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_IMAGE_SEND_START);
            }
            StartTransImageRspPkt startTransImageRspPkt = (StartTransImageRspPkt) rspPkt;
            logi("Start transmit image parameters complete, response result=" + startTransImageRspPkt.result + "(" + startTransImageRspPkt.resultDesc() + ")");
            return startTransImageRspPkt;
        } catch (final TimeoutException e) {
            logi("Timeout while sending start transmit parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Timeout while sending start transmit parameters");
            throw new DfuException("Unable to send start transmit parameters", 7939);
        } catch (final IndexOutOfBoundsException e) {
            logi("Error while sending start transmit parameters");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Error while sending start transmit parameters");
            throw new DfuException("Unable to send start transmit parameters", 4104);
        }
    }

    /**
     * With timeout 0, execute throws TimeoutException right after the write, which is turned into
     * a null result; with a real timeout a missing response is rethrown for transmitImage to
     * ignore. A response of the wrong class still fails the update.
     */
    private TransImageRepPkt sendImageBodyPacket(final BluetoothGatt gatt, final byte[] imageBodyPacket, int bodyNumber, int bodyIdx, long timeout)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException, UnknownResponseException, TimeoutException {
        logi("Transmitting image body packet " + bodyIdx + "/" + bodyNumber + " ...");
        try {
            final RspPkt rspPkt = execute(CMD_IMAGE_SEND_PACKET, imageBodyPacket, timeout, false);
            if (!(rspPkt instanceof TransImageRepPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_IMAGE_SEND_PACKET);
            }
            TransImageRepPkt transImageRepPkt = (TransImageRepPkt) rspPkt;
            logi("Transmit image body packet " + bodyIdx + " response result=" + transImageRepPkt.result + "(" + transImageRepPkt.resultDesc() + ")");
            return transImageRepPkt;
        } catch (final TimeoutException e) {
            if (timeout != 0) {
                logw("Transmitting image body packet " + bodyIdx + "/" + bodyNumber + " wait response (" + timeout + "ms) timeout");
                throw e;
            }
            // 该包不需要响应
            return null;
        }
    }

    /**
     * Sends the image id and a next-image flag and waits up to 5 s; a timeout or short response is
     * retried once with the same data before it becomes DfuException 7939 or 4104.
     */
    private EndTransImageRspPkt imageEnd(BluetoothGatt gatt, int imageId, boolean hasNext) throws DeviceDisconnectedException, DfuException, UploadAbortedException,
            UnknownResponseException {
        logi("Sending end transmit image parameters: imageId=" + imageId + ", hasNextImage=" + hasNext);
        final byte[] data = new byte[]{(byte) imageId, (byte) (hasNext ? 0x01 : 0x00)};
        try {
            final RspPkt rspPkt = execute(CMD_IMAGE_SEND_END, data, 5000L, false);
            if (!(rspPkt instanceof EndTransImageRspPkt)) {
                throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_IMAGE_SEND_END);
            }
            EndTransImageRspPkt endTransImageRspPkt = (EndTransImageRspPkt) rspPkt;
            logi("Send end transmit image parameters, response result=" + endTransImageRspPkt.result + "(" + endTransImageRspPkt.resultDesc() + ")");
            return endTransImageRspPkt;
        } catch (final TimeoutException | IndexOutOfBoundsException e) {
            logi("Sending end transmit parameters failure: " + e);
            try {
                final RspPkt rspPkt = execute(CMD_IMAGE_SEND_END, data, 5000L, false);
                if (!(rspPkt instanceof EndTransImageRspPkt)) {
                    throw new UnknownResponseException("Invalid response received", rspPkt.raw, CMD_IMAGE_SEND_END);
                }
                EndTransImageRspPkt endTransImageRspPkt = (EndTransImageRspPkt) rspPkt;
                logi("Send end transmit image parameters, response result=" + endTransImageRspPkt.result + "(" + endTransImageRspPkt.resultDesc() + ")");
                return endTransImageRspPkt;
            } catch (final TimeoutException e1) {
                logi("Timeout while sending end transmit parameters");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Timeout while sending end transmit parameters");
                throw new DfuException("Unable to send end transmit parameters", 7939);
            } catch (final IndexOutOfBoundsException e1) {
                logi("Error while sending end transmit parameters");
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Error while sending end transmit parameters");
                throw new DfuException("Unable to send end transmit parameters", 4104);
            }
        }
    }

    /**
     * A 4-byte header of opcode and parameter length, both 16-bit little-endian, precedes the
     * data, and writeData fragments the whole. With timeout <= 0 no response is read and
     * TimeoutException is thrown, so callers that expect no answer catch it; otherwise the next
     * notification is parsed, and anything that is not a complete response packet raises
     * UnknownResponseException. Example: opcode 6 with 10 bytes gives header 06 00 0A 00.
     */
    private RspPkt execute(int cmd, final byte[] data, final long timeout, boolean resetRequest) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException, UnknownResponseException {
        // A null data array is sent as a header with length 0.
        final int len = data == null ? 0 : data.length;
        String s = String.format(Locale.ENGLISH, "Sending OpCode 0x%04x (paramLen=%d)", cmd, len);
        logi(s);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, s);
        writeData(new byte[]{(byte) cmd, (byte) (cmd >>> 8), (byte) len, (byte) (len >>> 8)}, data, resetRequest);
        s = String.format(Locale.ENGLISH, "OpCode 0x%04x (paramLen=%d) sent", cmd, len);
        logi(s);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, s);
        if (timeout <= 0) {
            // 不等待响应的命令以 TimeoutException 结束
            s = String.format(Locale.ENGLISH, "OpCode 0x%04x no need response", cmd);
            logi(s);
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, s);
            throw new TimeoutException("Timeout while execute " + Integer.toHexString(cmd));
        }
        s = String.format(Locale.ENGLISH, "Waiting OpCode 0x%04x response...", cmd);
        logi(s);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, s);
        // The argument is an absolute elapsedRealtime deadline, not a duration.
        final byte[] rspData = readNotificationResponse(SystemClock.elapsedRealtime() + timeout);
        s = String.format(Locale.ENGLISH, "Got OpCode 0x%04x response: " + parse(rspData), cmd);
        logi(s);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, s);
        // Pkt.valueOf returns an RspPkt only for a complete, single-fragment notification in the
        // DFU category; other notifications fail here.
        Pkt pkt = Pkt.valueOf(rspData);
        if (!(pkt instanceof RspPkt)) {
            throw new UnknownResponseException("Invalid response received", rspData, cmd);
        }
        return (RspPkt) pkt;
    }

    /**
     * Form without a header; the whole array is treated as data.
     */
    private void writeData(final byte[] data, boolean resetRequest) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        writeData(null, data, resetRequest);
    }

    /**
     * Splits header plus data into writes of at most mBuffer.length bytes. The first write carries
     * category, flag and the 16-bit total length before the payload; later writes carry only
     * category and flag, so they hold two more payload bytes. Example with a 244-byte buffer and
     * 558 bytes (4 header plus a 554-byte body packet): FIRST with 240 bytes, CONTINUE with 242,
     * LAST with 76 in a 78-byte write.
     */
    private void writeData(byte[] header, final byte[] data, boolean resetRequest) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // 首包占用 4B 头 (cate.b + flag.b + dataLen.2B)
        final int headerlen = header == null ? 0 : header.length;
        final int totallen = headerlen + (data == null ? 0 : data.length);
        byte[] packet = mBuffer;
        // A shorter message gets its own exact-size array; otherwise mBuffer itself is filled,
        // which works because writePacket waits for each write to finish before the next one fills
        // it.
        if (totallen + 4 < mBuffer.length)
            packet = new byte[totallen + 4];
        packet[0] = (byte) CATE_ID;
        // A message that exactly fills the buffer is still sent as FLAG_COMPLETE.
        packet[1] = (byte) (totallen + 4 <= mBuffer.length ? FLAG_COMPLETE : FLAG_FIRST);
        packet[2] = (byte) (totallen);
        packet[3] = (byte) (totallen >>> 8);
        // hscpos is the write position in the packet; dscpos counts payload bytes already sent
        // across header and data.
        int hscpos = 4, dscpos = 0;
        if (header != null) {
            // The header is clipped if the first packet is too short to hold it whole.
            int len = Math.min(header.length, packet.length - hscpos);
            System.arraycopy(header, 0, packet, hscpos, len);
            hscpos += len;
            dscpos += len;
        }
        if (data != null && hscpos < packet.length) {
            int len = Math.min(data.length, packet.length - hscpos);
            System.arraycopy(data, 0, packet, hscpos, len);
            dscpos += len;
        }
        writePacket(characteristic, packet, resetRequest);

        // 若是一开始就传完，这部分就不必传了
        while (dscpos < totallen) {
            final int len = Math.min(mBuffer.length - 2, totallen - dscpos); // 前两个字节为 cate 和 flag
            packet = mBuffer;
            if (len + 2 < mBuffer.length)
                packet = new byte[len + 2];
            packet[0] = (byte) CATE_ID;
            // The flag becomes FLAG_LAST on the fragment that reaches totallen.
            packet[1] = (byte) (dscpos + len < totallen ? FLAG_CONTINUE : FLAG_LAST);
            hscpos = 2;
            int headerWritten = 0;
            // While dscpos is still inside the header, the rest of the header goes first and data
            // fills the remainder; dscpos - headerlen is then the offset into data.
            if (dscpos < headerlen) {
                headerWritten = Math.min(headerlen - dscpos, len);
                System.arraycopy(header, dscpos, packet, hscpos, headerWritten);
                hscpos += headerWritten;
            }
            if (headerWritten != len)
                System.arraycopy(data, dscpos - headerlen, packet, hscpos, len - headerWritten);
            dscpos += len;
            writePacket(characteristic, packet, resetRequest);
        }
    }

    /**
     * Writes a single packet to the given characteristic without response and waits until the write
     * has completed, an error has occurred or the device has disconnected.
     *
     * @param characteristic   the characteristic to write to.
     * @param buffer           the packet to write.
     * @param resetRequestSent set to <code>true</code> if the device may disconnect after this packet
     * @throws DfuException
     * @throws DeviceDisconnectedException
     * @throws UploadAbortedException
     */
    private void writePacket(BluetoothGattCharacteristic characteristic, final byte[] buffer, boolean resetRequestSent) throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        if (mAborted)
            throw new UploadAbortedException();

        // Clearing these before the write keeps a notification or completion left from an earlier
        // write from being taken as the answer to this one.
        mReceivedData = null;
        mError = 0;
        mRequestCompleted = false;
        mResetRequestSent = resetRequestSent;

        // Each packet written here uses write-without-response, matching the property checked in
        // isClientCompatible.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(buffer);
        logv("Sending packet (Value = " + parse(buffer) + ")");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Writing to characteristic " + characteristic.getUuid());
        mService.sendLogBroadcast(0, "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
        mGatt.writeCharacteristic(characteristic);

        // Wait until the write completes, an error occurs or the device disconnects
        try {
            synchronized (mLock) {
                // Also keeps waiting while paused, even if the write already completed or failed.
                while ((!mRequestCompleted && mConnected && mError == 0) || mPaused) {
                    mLock.wait();
                }
            }
        } catch (final InterruptedException e) {
            // An interrupt only ends the wait; the checks below still run.
            loge("Sleeping interrupted", e);
        }

        // Check for errors and if the sent packet was a reset request
        if (!mResetRequestSent && !mConnected)
            throw new DeviceDisconnectedException("Unable to write packet: device disconnected");
        if (!mResetRequestSent && mError != 0)
            throw new DfuException("Unable to write packet", mError);
    }

    /**
     * Looks for any present image with a higher id, so transmitImage can tell the device whether
     * more images follow. Example: with only hcpu and res, id 0 returns true and id 3 returns
     * false.
     */
    private boolean hasNextImage(int imageId) {
        for (int nextImageId = imageId + 1; nextImageId <= IMG_ID_MAX; ++nextImageId) {
            if (getImageById(nextImageId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids outside 0..4 return null, which callers treat like an absent image.
     */
    private byte[] getImageById(int imageId) {
        byte[] imageData;
        switch (imageId) {
            case IMG_ID_HCPU:
                imageData = hcpu;
                break;
            case IMG_ID_LCPU:
                imageData = lcpu;
                break;
            case IMG_ID_PATCH:
                imageData = patch;
                break;
            case IMG_ID_RES:
                imageData = res;
                break;
            case IMG_ID_FONT:
                imageData = font;
                break;
            default:
                imageData = null;
                break;
        }
        return imageData;
    }

    /**
     * Rounds up: (length + 547) / 548. Example: 548 bytes give 1 body, 549 give 2, and a null or
     * empty image gives 0.
     */
    private int calcNumberOfBodyOfImage(byte[] image) {
        return ((image == null ? 0 : image.length) + IMAGE_BODY_LEN - 1) / IMAGE_BODY_LEN;
    }

    /**
     * Same count, looked up by image id.
     */
    private int calcNumberOfBodyOfImage(int imageId) {
        return calcNumberOfBodyOfImage(getImageById(imageId));
    }

    /**
     * Base parse of a notification: bytes 0 and 1 are category and flag, and bytes 2-3 a 16-bit
     * little-endian length that is read only when at least 4 bytes are present. At least 2 bytes
     * are needed, since bytes 0 and 1 are read without a length check.
     */
    private static class Pkt {
        protected byte[] raw;
        protected int cateId;
        protected int flag;
        protected int length;

        public Pkt(byte[] raw) {
            this.raw = raw;
            cateId = raw[0] & 0xFF;
            flag = raw[1] & 0xFF;
            if (raw.length > 3) {
                length = ((raw[2] & 0xFF) | ((raw[3] & 0xFF) << 8));
            }
        }

        /**
         * Only a complete, single-fragment message in the DFU category is parsed as a response;
         * anything else stays a plain Pkt and is rejected by execute.
         */
        public static Pkt valueOf(byte[] raw) {
            int cateId = raw[0] & 0xFF;
            int flag = raw[1] & 0xFF;
            if (cateId == CATE_ID && flag == FLAG_COMPLETE)
                return RspPkt.valueOf(raw);
            return new Pkt(raw);
        }
    }

    /**
     * Response layout after the 4-byte frame header: event at bytes 4-5, message length at 6-7 and
     * result at 8-9, all 16-bit little-endian. Fields stay 0, or -1 for result, when the
     * notification is too short to hold them, so a short response never reads as ERR_OK.
     */
    private static class RspPkt extends Pkt {
        protected int event;
        protected int msgLen;
        protected int result = -1;

        public RspPkt(byte[] raw) {
            super(raw);
            if (raw.length > 5) {
                event = (raw[4] & 0xFF) | ((raw[5] & 0xFF) << 8);
            }
            if (raw.length > 7) {
                msgLen = (raw[6] & 0xFF) | ((raw[7] & 0xFF) << 8);
            }
            if (raw.length > 9) {
                result = (raw[8] & 0xFF) | ((raw[9] & 0xFF) << 8);
            }
        }

        /**
         * Values not listed, including the -1 default and the -1 set by enableDfuMode, map to
         * UNKNOWN_ERROR.
         */
        public String resultDesc() {
            switch (result) {
                case ERR_OK:
                    return "OK";
                case ERR_GENERAL_ERROR:
                    return "GENERAL_ERROR";
                case ERR_PARAMETER_INVALID:
                    return "PARAMETER_INVALID";
                case ERR_SPACE_NOT_ENOUGH:
                    return "SPACE_NOT_ENOUGH";
                case ERR_NOT_READY:
                    return "NOT_READY";
                case ERR_HW_VERSION_ERROR:
                    return "HW_VERSION_ERROR";
                case ERR_SDK_VERSION_ERROR:
                    return "SDK_VERSION_ERROR";
                case ERR_FW_VERSION_ERROR:
                    return "FW_VERSION_ERROR";
                case ERR_FW_INVALID:
                    return "FW_INVALID";
                case ERR_CONTROL_PACKET_INVALID:
                    return "CONTROL_PACKET_INVALID";
                case ERR_OTA_ONGOING:
                    return "OTA_ONGOING";
                case ERR_USER_REJECT:
                    return "USER_REJECT";
                case ERR_ERROR_INTERNAL:
                    return "ERROR_INTERNAL";
                default:
                    return "UNKNOWN_ERROR";
            }
        }

        /**
         * Chooses the subclass from the event field; unknown events give a plain RspPkt, which the
         * command methods reject. Bytes 4 and 5 are read without a length check, so fewer than 6
         * bytes raise ArrayIndexOutOfBoundsException, an IndexOutOfBoundsException that the
         * command methods turn into error 4104.
         */
        public static RspPkt valueOf(byte[] raw) {
            int event = (raw[4] & 0xFF) | ((raw[5] & 0xFF) << 8);
            switch (event) {
                case SiFliDfuImpl.CMD_INIT_RESPONSE:
                    return new InitRspPkt(raw);
                case SiFliDfuImpl.CMD_RESUME_RESPONSE:
                    return new ResumeRspPkt(raw);
                case SiFliDfuImpl.CMD_IMAGE_SEND_START_RESPONSE:
                    return new StartTransImageRspPkt(raw);
                case SiFliDfuImpl.CMD_IMAGE_SEND_END_RESPONSE:
                    return new EndTransImageRspPkt(raw);
                case SiFliDfuImpl.CMD_IMAGE_SEND_PACKET_RESPONSE:
                    return new TransImageRepPkt(raw);
                default:
                    return new RspPkt(raw);
            }
        }
    }

    /**
     * Adds the reboot byte at offset 10; enableDfuMode treats only 1 as a reboot, so the -1
     * default means none.
     */
    private static class InitRspPkt extends RspPkt {
        protected int reboot = -1;

        public InitRspPkt(byte[] raw) {
            super(raw);
            if (raw.length > 10) {
                reboot = raw[10] & 0xFF;
            }
        }
    }

    /**
     * Adds restart at byte 11, body index at 12-13 (little-endian) and image id at 14, each left
     * at -1 when the response is too short. Extending InitRspPkt lets it pass the init checks in
     * enableDfuMode too.
     */
    private static class ResumeRspPkt extends InitRspPkt {
        protected int restart = -1;
        protected int bodyIdx = -1;
        protected int imageId = -1;

        public ResumeRspPkt(byte[] raw) {
            super(raw);
            if (raw.length > 11) {
                restart = raw[11] & 0xFF;
            }
            if (raw.length > 13) {
                bodyIdx = (raw[12] & 0xFF) | ((raw[13] & 0xFF) << 8);
            }
            if (raw.length > 14) {
                imageId = raw[14] & 0xFF;
            }
        }
    }

    /**
     * One type per response event, so each command method can check that it got the matching
     * answer; it adds no fields.
     */
    private static class StartTransImageRspPkt extends RspPkt {
        public StartTransImageRspPkt(byte[] raw) {
            super(raw);
        }
    }

    /**
     * Answer to a body packet; only awaited every PRNs bodies and for the last one.
     */
    private static class TransImageRepPkt extends RspPkt {
        public TransImageRepPkt(byte[] raw) {
            super(raw);
        }
    }

    /**
     * Answer to the image end command; its result must be ERR_OK for the upload to continue.
     */
    private static class EndTransImageRspPkt extends RspPkt {
        public EndTransImageRspPkt(byte[] raw) {
            super(raw);
        }
    }

    /**
     * Handles write and notification callbacks of the SiFli DFU characteristic and notifies the mLock object.
     */
    protected class SiFliBluetoothCallback extends BaseDfuImpl.BaseBluetoothGattCallback {

        /**
         * Only writes to the DFU characteristic are handled. Success marks the request completed;
         * a failure also counts as completed after a reset request, otherwise the status is stored
         * in mError with the connection mask, which makes writePacket throw. Both branches notify
         * the lock so writePacket re-checks its wait condition.
         */
        @Override // BluetoothGattCallback
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] data = characteristic.getValue();
            final UUID uuid = characteristic.getUuid();
            if (UUID_DFU_RxTx.equals(uuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // notify that request has been sent
                    logv("Data written to " + uuid + ", value 0x" + parse(data));
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Data written to " + uuid + ", value 0x" + parse(data));
                    mRequestCompleted = true;
                } else {
                    if (mResetRequestSent) {
                        mRequestCompleted = true;
                    } else {
                        loge("Characteristic write error: " + status);
                        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Characteristic write error: " + status);
                        mError = DfuBaseService.ERROR_CONNECTION_MASK | status;
                    }
                }
                notifyLock();
            }
        }

        /**
         * Stores the notification bytes in mReceivedData, which writePacket cleared before
         * sending, and wakes the threads waiting on the lock.
         */
        @Override // BluetoothGattCallback
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            final UUID uuid = characteristic.getUuid();
            if (SiFliDfuImpl.UUID_DFU_RxTx.equals(uuid)) {
                logv("Notification received from " + uuid + ", value 0x" + parse(data));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Notification received from " + uuid + ", value 0x" + parse(data));
                mReceivedData = data;
                notifyLock();
            }
        }
    }

}
