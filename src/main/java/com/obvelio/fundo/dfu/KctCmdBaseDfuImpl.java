/*
 * Runs a packet command channel over a GATT service that has one writable and one notifying
 * characteristic, used to talk to the device before a firmware upload. isClientCompatible picks
 * one of two UUID sets and keeps the matching characteristics in tx and rx. initialize derives
 * hwPlat from the class that DfuServiceProvider would choose for the same device. The first
 * execCmd call may run a handshake, which can set up a Cipher that from then on encrypts sent
 * packets and decrypts replies. Replies reach BluetoothCallback, which stores notification bytes
 * in mReceivedData and wakes threads waiting in readNotificationResponse on mLock.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.SystemClock;

import com.obvelio.fundo.crypto.Cipher;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.HandshakePkt;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

abstract class KctCmdBaseDfuImpl extends BaseDfuImpl {
    static final UUID UUID_CMD_SERVICE = new UUID(0xC3E6_FEA0_E966_1000L, 0x8000_BE99_C223_DF6AL);
    static final UUID UUID_CMD_TX = new UUID(0xC3E6_FEA2_E966_1000L, 0x8000_BE99_C223_DF6AL);
    static final UUID UUID_CMD_RX = new UUID(0xC3E6_FEA1_E966_1000L, 0x8000_BE99_C223_DF6AL);

    static final UUID UUID_CMD_SERVICE2 = new UUID(0x0000_4859_0000_1000L, 0x8000_0080_5F9B_34FBL);
    static final UUID UUID_CMD_TX2 = new UUID(0x0000_65FF_0000_1000L, 0x8000_0080_5F9B_34FBL);
    static final UUID UUID_CMD_RX2 = new UUID(0x0000_72FF_0000_1000L, 0x8000_0080_5F9B_34FBL);

    /**
     * One callback per object, so write results and notifications land in the shared fields
     * (mReceivedData, mError, mRequestCompleted) that this object's waiting methods read.
     */
    private final DfuCallback.DfuGattCallback mBluetoothCallback = new BluetoothCallback();

    /**
     * tx takes command writes and rx delivers replies as notifications; both are set by
     * isClientCompatible and are null after neither UUID set matched.
     */
    BluetoothGattCharacteristic tx, rx;

    /**
     * Stays -1 until initialize runs; execCmd and prepare treat 0 and -1 alike, as the platforms
     * that get a handshake and the reconnect path.
     */
    int hwPlat = -1;

    KctCmdBaseDfuImpl(Intent intent, DfuBaseService service) {
        super(intent, service);
    }

    /**
     * Requires the service, both characteristics, a tx that allows write with or without response,
     * and an rx that allows notify. tx and rx are assigned before the property checks, so a false
     * result can still leave them set.
     */
    private boolean isClientCompatible(BluetoothGatt gatt, UUID serviceUuid, UUID txUuid, UUID rxUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null)
            return false;

        tx = service.getCharacteristic(txUuid);
        rx = service.getCharacteristic(rxUuid);
        if (tx == null || rx == null)
            return false;

        final int txProperties = tx.getProperties();
        if ((txProperties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0)
            return false;
        final int rxProperties = rx.getProperties();
        return (rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Override
    public boolean isClientCompatible(final Intent intent, final BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // The first UUID set is tried first; the second is only checked when the first does not
        // fully qualify.
        if (isClientCompatible(gatt, UUID_CMD_SERVICE, UUID_CMD_TX, UUID_CMD_RX))
            return true;
        else if (isClientCompatible(gatt, UUID_CMD_SERVICE2, UUID_CMD_TX2, UUID_CMD_RX2))
            return true;
        // Clears whatever the failed checks above left in tx and rx.
        tx = rx = null;
        return false;
    }

    /**
     * 确定硬件平台
     * @return -1: 未知<br/>4: Beken<br/>7: OnMicro<br/>8: Ralmetro<br/>9: SiFli<br/>10: Lorvevel<br/>0: 其它
     */
    private int determineHwPlat(final Intent intent, final DfuBaseService service, final BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        // The number depends only on the class of the returned implementation: for example a
        // SiFliDfuImpl gives 9, null gives -1, and any class not tested below gives 0.
        final DfuService impl = new DfuServiceProvider().getServiceImpl(intent, service, gatt);
        if (impl == null) {
            return -1;
        }

        if (impl instanceof BekenDfuImpl) {
            return 4;
        } else if (impl instanceof OnMicroDfuImpl) {
            return 7;
        } else if (impl instanceof RalmetroDfuImpl) {
            return 8;
        } else if (impl instanceof SiFliDfuImpl) {
            return 9;
        } else if (impl instanceof LorvevelDfuImpl) {
            return 10;
        }
        return 0;
    }

    @Override
    public boolean initialize(final Intent intent, final BluetoothGatt gatt, final int fileType, final InputStream firmwareStream, final InputStream initPacketStream) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        mGatt = gatt;
        mFileType = fileType;
        mFirmwareStream = firmwareStream;
        mInitPacketStream = initPacketStream;

        // Must run before the first execCmd, because whether a handshake is attempted depends on
        // hwPlat.
        hwPlat = determineHwPlat(intent, mService, gatt);
        logi("HW plat: " + hwPlat);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "HW plat: " + hwPlat);
        // prepare later copies this intent into the restart intent with fillIn, so this extra
        // travels with it.
        intent.putExtra("com.obvelio.fundo.dfu.EXTRA_KCT_HW_PLAT", hwPlat);

        return true;
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    /**
     * waitTimeoutTill is an absolute elapsedRealtime deadline; each pass waits only for the time
     * left and rechecks the condition, so early wakeups are harmless. Example: a deadline 3000 ms
     * ahead and a notification after 1200 ms returns the data at 1200 ms. mReceivedData is not
     * cleared here; callers reset it after reading.
     */
    byte[] readNotificationResponse(byte[] cmdSent, long waitTimeoutTill) throws DeviceDisconnectedException, DfuException, UploadAbortedException, TimeoutException {
        try {
            synchronized (mLock) {
                while (mReceivedData == null && mConnected && mError == 0 && !mAborted) {
                    final long t = SystemClock.elapsedRealtime();
                    if (t < waitTimeoutTill)
                        mLock.wait(waitTimeoutTill - t);
                    else
                        throw new TimeoutException("Exec command " + parse(cmdSent) + ": timeout");
                }
            }
        } catch (final InterruptedException e) {
            // An interrupt ends the wait early and falls through to the checks below, so the
            // result can be null.
            loge("Sleeping interrupted", e);
        }
        // Abort is checked first, then disconnection, then a GATT error, so an abort wins when
        // several hold at once.
        if (mAborted)
            throw new UploadAbortedException();
        if (!mConnected)
            throw new DeviceDisconnectedException("Unable to exec command " + parse(cmdSent) + ": device disconnected");
        if (mError != 0)
            throw new DfuException("Unable to exec command " + parse(cmdSent), mError);
        return mReceivedData;
    }

    /**
     * 执行命令.
     * @param writeWithResponse 分包发送时，前面的包是否需要应答
     * @return 应答封包；不等待应答时返回 <code>null</code>
     */
    FunDoPkt execCmd(FunDoPkt pkt, boolean writeWithResponse) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException {
        // Runs at most once per object. The handshake calls execCmd itself, but by then the status
        // is HANDSHAKING, so it does not recurse again.
        if (handshakeStatus == HandshakeStatus.NONE) {
            // Platforms other than 0 and -1 are marked UNSUPPORTED without any exchange, so their
            // traffic stays unencrypted.
            if (hwPlat == 0 || hwPlat == -1) {
                handshake();
            } else
                handshakeStatus = HandshakeStatus.UNSUPPORTED;

            if (handshakeStatus == HandshakeStatus.SUCCESS) {
                // Runs after the status is SUCCESS, so its packet is already encrypted when a
                // cipher exists.
                bondAuth();
            } else if (handshakeStatus == HandshakeStatus.FAILURE) {
                logw("Handshake failed");
            } else if (handshakeStatus == HandshakeStatus.TIMEOUT) {
                logw("Handshake timeout");
            }
        }
        // Two-byte label made of command and key, used only in logs and exception messages.
        final byte[] cmdSent = new byte[]{(byte) pkt.getCmd(), (byte) pkt.getKey()};

        logv("Sending command " + parse(cmdSent) + ", value 0x" + parse(pkt.getBytes()));
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending command " + parse(cmdSent) + ", value 0x" + parse(pkt.getBytes()));

        return execCmd(pkt, writeWithResponse, cmdSent);
    }

    private Cipher cipher;
    /**
     * NONE means not yet tried. HANDSHAKING switches execCmd to plaintext sending and the
     * handshake reply reader. The remaining values are final outcomes.
     */
    private enum HandshakeStatus {
        NONE,
        HANDSHAKING,
        UNSUPPORTED,
        SUCCESS,
        FAILURE,
        TIMEOUT,
    }
    private HandshakeStatus handshakeStatus = HandshakeStatus.NONE;

    /**
     * Sends a fresh random 16-byte key plus a 16-byte token as one 32-byte value. A reply with key
     * 1 carries the device key in bytes 0–15, a mode in byte 16 and the encrypted token in bytes
     * 17–32. The session key is the XOR of both keys, and the token must decrypt back to the one
     * sent. Callers read handshakeStatus rather than the returned value.
     */
    private boolean handshake() throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        handshakeStatus = HandshakeStatus.HANDSHAKING;
        try {
            logi("Handshake...");
            SecureRandom random = new SecureRandom();
            byte[] cipherKey = new byte[16];
            byte[] token = new byte[16];
            random.nextBytes(cipherKey);
            random.nextBytes(token);
            byte[] cmdValue = new byte[32];
            System.arraycopy(cipherKey, 0, cmdValue, 0, 16);
            System.arraycopy(token, 0, cmdValue, 16, 16);

            try {
                // Provisional mode-1 cipher on the local key, so the reply reader can try to
                // decrypt the first reply. A failure here is only logged.
                cipher = Cipher.newInstance(1, cipherKey);
            } catch (Throwable t) {
                logw("Handshake Cipher.newInstance(1): " + t);
            }

            FunDoPkt pkt = HandshakePkt.newBuilder()
                .setKey(0)
                .setValue(cmdValue)
                .build();

            // Sent unencrypted because the status is HANDSHAKING; the wait is 3000 ms unless the
            // packet sets a timeout, and one timeout causes one resend.
            FunDoPkt rspPkt = execCmd(pkt, false);
            // Any other reply key is treated as a device without a cipher, and the status becomes
            // UNSUPPORTED.
            if (rspPkt.getKey() == 1) { // cipher mode
                byte[] rsp = rspPkt.getPayload();
                // 33 bytes is the minimum: 16 key bytes, 1 mode byte and 16 token bytes.
                if (rsp.length < 33) {
                    logw("Handshake fail: invalid response");
                } else {
                    byte[] devCipherKey = new byte[16];
                    System.arraycopy(rsp, 0, devCipherKey, 0, 16);
                    // cipher key
                    byte[] cipherKey2 = Cipher.xor(cipherKey, devCipherKey);
                    // cipher mode
                    int cipherMode = (rsp[16] & 0x000000FF);
                    // Mode 0 ends as success right away, without the token check.
                    if (cipherMode == 0) {
                        logi("Handshake success");
                        handshakeStatus = HandshakeStatus.SUCCESS;
                        return true;
                    }
                    try {
                        // If this fails, cipher keeps its earlier value and the token comparison
                        // below decides the outcome.
                        cipher = Cipher.newInstance(cipherMode, cipherKey2);
                    } catch (Exception e) {
                        logw("Handshake Cipher.newInstance(" + (0x000000FF & (int) rsp[16]) + "): " + e);
                    }

                    // verify
                    byte[] tokenEncrypt = new byte[16];
                    System.arraycopy(rsp, 17, tokenEncrypt, 0, 16);
                    // The empty default cannot equal the 16-byte token, so a missing or failed
                    // decrypt ends in FAILURE.
                    byte[] token2 = new byte[0];
                    try {
                        if (cipher != null)
                            token2 = cipher.decrypt(tokenEncrypt);
                    } catch (Exception e) {
                        logw("Handshake Cipher.decrypt: " + e);
                    }

                    // A matching token shows that both sides derived the same key and mode.
                    if (Arrays.equals(token, token2)) {
                        logi("Handshake success");
                        handshakeStatus = HandshakeStatus.SUCCESS;
                        return true;
                    } else {
                        logw("Handshake fail: token error");
                    }
                }
                // Every failing path through a key-1 reply ends here, so later commands go out as
                // plaintext.
                cipher = null;
                handshakeStatus = HandshakeStatus.FAILURE;
            } else { // 0: no cipher
                cipher = null;
                handshakeStatus = HandshakeStatus.UNSUPPORTED;
            }
        } catch (TimeoutException e) {
            // Reached only after execCmd's single retry also timed out. Disconnect, abort and DFU
            // errors propagate instead.
            cipher = null;
            handshakeStatus = HandshakeStatus.TIMEOUT;
        }

        logi("Handshake done");
        return false;
    }

    /**
     * Timeout 0 makes execCmd return null right after writing, without waiting. The catch exists
     * only because execCmd declares TimeoutException.
     */
    private void bondAuth() throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        try {
            FunDoPkt pkt = DevicePkt.newBuilder()
                .setKey(0x55)
                .setValue(new byte[]{1})
                .setWaitResponseTimeout(0L)// no response
                .build();
            execCmd(pkt, false);
        } catch (TimeoutException ignore) {
        }
    }

    /**
     * Encrypts only once a handshake has finished and left a cipher, never while HANDSHAKING. An
     * encryption failure becomes error code 7943.
     */
    private FunDoPkt execCmd(FunDoPkt pkt, boolean writeWithResponse, byte[] cmdSent) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException {
        byte[] rawdata = pkt.getBytes();
        if (cipher != null && handshakeStatus != HandshakeStatus.NONE && handshakeStatus != HandshakeStatus.HANDSHAKING) {
            try {
                rawdata = cipher.encrypt(rawdata);
            } catch (Throwable t) {
                logv("Sending command " + parse(cmdSent) + ", value 0x" + parse(rawdata) + ": Cipher.encrypt: " + t);
                throw new DfuException("Error while prepare DFU: send command " + parse(cmdSent) + ": " + t, 7943);
            }
        }

        int retry = 0;
        while (true) {
            try {
                // Splits into 16-byte chunks. Example: 40 bytes with writeWithResponse true gives
                // chunks of 16, 16 and 8. The flag is true for the first two (offset 16 and 32 are
                // below 40) and false for the last (48). Empty data writes nothing.
                for (int offset = 0; offset < rawdata.length;) {
                    // writing - 支持分包
                    final int size = Math.min(16, rawdata.length - offset);
                    final byte[] buffer = new byte[size];
                    System.arraycopy(rawdata, offset, buffer, 0, size);
                    offset += 16;
                    writeOpCode(tx, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, buffer,
                        offset < rawdata.length && writeWithResponse); // 可分的包，前面的包需要应答
                }

                logv("Command " + parse(cmdSent) + " sent, value 0x" + parse(rawdata));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Command " + parse(cmdSent) + " sent, value 0x" + parse(rawdata));

                // A null timeout means 3000 ms, and zero or less means send without waiting and
                // return null.
                Long waitTmout = pkt.waitResponseTimeout();
                if (waitTmout == null)
                    waitTmout = 3000L;
                if (waitTmout <= 0)
                    return null;

                if (handshakeStatus == HandshakeStatus.HANDSHAKING)
                    return execCmdWaitHandshakeRsp(pkt, waitTmout, cmdSent);
                else
                    return execCmdWaitRsp(pkt, waitTmout, cmdSent);
            } catch (TimeoutException e) {
                // A timeout resends the whole packet once with a fresh deadline; the second
                // timeout is rethrown, so a packet is written at most twice.
                retry++;
                if (retry >= 2) throw e;

                logv("Executing command " + parse(cmdSent) + ", value 0x" + parse(rawdata) + ": timeout, retry");
            }
        }
    }

    /**
     * The deadline is fixed across notifications. Each notification is decrypted as a whole when a
     * cipher exists and fed to one parser kept for the whole wait. A complete packet, or an
     * incorrect one reported with no invalid part, is returned only if isResponseBy accepts it;
     * otherwise the method keeps reading until the deadline.
     */
    private FunDoPkt execCmdWaitRsp(FunDoPkt pkt, long waitTmout, byte[] cmdSent) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException {
        //waiting
        FunDoPkt.Parser parser = new FunDoPkt.Parser();
        long waitTill = SystemClock.elapsedRealtime() + waitTmout;
        while (true) {
            byte[] rawdata = readNotificationResponse(cmdSent, waitTill);
            // Cleared so the next readNotificationResponse blocks for a new notification instead
            // of reprocessing the same bytes.
            mReceivedData = null;

            byte[] rsp;
            if (cipher != null) {
                try {
                    rsp = cipher.decrypt(rawdata);
                } catch (Throwable t) {
                    logv("Receiving command " + parse(cmdSent) + " response: Cipher.decrypt " + t);
                    throw new DfuException("Error while prepare DFU: receive command " + parse(cmdSent) + " response: " + t, 7944);
                }
            } else
                rsp = rawdata;
            FunDoPkt.Parser.Result result = parser.tryPkt(rsp);
            while (result != null) {
                FunDoPkt p = null;
                if (result.invalid == null && result.incorrect != null ||
                    result.complete != null) {
                    if (result.incorrect != null)
                        p = result.incorrect;
                    else
                        p = result.complete;
                }
                if (p != null && pkt.isResponseBy(p)) {
                    return p;
                } else
                    rawdata = null;
                // Passes null instead of new bytes. The inner loop ends when the parser returns
                // null, and the method then waits for the next notification.
                result = parser.tryPkt(rawdata);
            }
        }
    }

    /**
     * The first reply frame may arrive encrypted under the provisional cipher or as plaintext, so
     * both forms are checked for a leading 0xBA. Once a matching first frame is held, each later
     * notification must decrypt and is appended until the payload reaches getLenOfValue. Decrypt
     * errors are ignored before that first frame and are fatal (7944) after it.
     */
    private FunDoPkt execCmdWaitHandshakeRsp(FunDoPkt pkt, long waitTmout, byte[] cmdSent) throws DfuException, DeviceDisconnectedException, UploadAbortedException, TimeoutException {
        //waiting
        long waitTill = SystemClock.elapsedRealtime() + waitTmout;
        // 已收到首包、尚未收全的握手应答
        HandshakePkt parser = null;

        while (true) {
            byte[] rawdata = readNotificationResponse(cmdSent, waitTill);
            mReceivedData = null;

            byte[] rsp = null;
            try {
                // A null cipher throws here too, and that is caught like any other decrypt
                // failure.
                rsp = cipher.decrypt(rawdata);
            } catch (Throwable t) {
                if (parser != null) {
                    loge("Receiving command " + parse(cmdSent) + " response: Cipher.decrypt " + t);
                    throw new DfuException("Error while prepare DFU: receive command " + parse(cmdSent) + " response: " + t, 7944);
                }
            }

            if (parser == null) {
                byte[] sample = null;
                // The decrypted form is preferred; the raw bytes are used only if decryption gave
                // nothing starting with 0xBA.
                if (rsp != null && (rsp[0] == (byte) 0xBA)) {
                    sample = rsp;
                } else if (rawdata[0] == (byte) 0xBA) {
                    sample = rawdata;
                } else
                    continue;

                HandshakePkt p;
                try {
                    // A frame that fails to parse or does not answer pkt is skipped without moving
                    // the deadline.
                    p = (HandshakePkt) FunDoPkt.Factory.valueOf(sample);
                    if (!pkt.isResponseBy(p))
                        continue;
                } catch (Throwable ignore) {
                    continue;
                }

                try {
                    // The whole reply fitted in one notification.
                    if (p.getPayload().length >= p.getLenOfValue()) {
                        return p;
                    }
                } catch (Throwable ignore) {
                }
                parser = p;
            } else {
                // rsp is non-null here, because a failed decrypt while parser is set has already
                // thrown.
                parser.append(rsp);
                if (parser.getPayload().length >= parser.getLenOfValue())
                    return parser;
            }
        }
    }

    /**
     * The Bluetooth stack calls these methods on its own thread. They hand results to the waiting
     * thread through shared fields and notifyLock.
     */
    protected class BluetoothCallback extends BaseDfuImpl.BaseBluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logv("Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                mRequestCompleted = true;
            } else {
                // Once mResetRequestSent is set, write errors count as completion instead of
                // raising an error.
                if (mResetRequestSent) {
                    mRequestCompleted = true;
                } else {
                    loge("Characteristic write error: " + status);
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Characteristic write error: " + status);
                    // Combines the connection mask with the GATT status; readNotificationResponse
                    // turns a non-zero mError into a DfuException.
                    mError = DfuBaseService.ERROR_CONNECTION_MASK | status;
                }
            }
            notifyLock();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            logv("Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
            // Only the latest notification is kept, so a second one that arrives before the waiter
            // reads the field replaces the first.
            mReceivedData = data;
            notifyLock();
        }

    }
}
