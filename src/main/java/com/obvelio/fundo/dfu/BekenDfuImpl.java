/*
 * Uploads a firmware image over a GATT OTA service in 16-byte numbered blocks, paced by the
 * device's block requests. isClientCompatible finds the service and its identify and block
 * characteristics, initialize checks the image size and sets the progress total, and performDfu
 * enables notifications, sends the image's first 16 bytes to the identify characteristic, then
 * writes blocks until the block index reaches a total read from the image header. The GATT
 * callback and the upload thread share blockIdx, writeOadBlockDelayMillis and the base class's
 * request flags; callbacks change them and wake the writer through notifyLock. After the last
 * block the code waits for the device to disconnect, then closes the connection.
 */
package com.obvelio.fundo.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.SystemClock;

import com.obvelio.fundo.dfu.internal.ArchiveInputStream;
import com.obvelio.fundo.dfu.internal.exception.DeviceDisconnectedException;
import com.obvelio.fundo.dfu.internal.exception.DfuException;
import com.obvelio.fundo.dfu.internal.exception.UploadAbortedException;
import com.obvelio.utils.FileUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

class BekenDfuImpl extends BaseDfuImpl {

    /**
     * The single callback instance returned by getGattCallback; its handlers are what move
     * blockIdx forward or back during the upload.
     */
    private final BekenBluetoothCallback mBluetoothCallback = new BekenBluetoothCallback();

    /**针对北科芯片 的OAD升级uuid*/
    private static final UUID UUID_OTA_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID UUID_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID UUID_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * Set by isClientCompatible; performDfu skips enabling notifications on a characteristic that
     * is still null.
     */
    private BluetoothGattCharacteristic charIdentify = null;
    private BluetoothGattCharacteristic charBlock = null;

    /**一个字4字节*/
    private static final int HAL_FLASH_WORD_SIZE = 4;
    /**一块16字节*/
    private static final int OAD_BLOCK_SIZE = HAL_FLASH_WORD_SIZE * 4;
    /**2字节块号 + 16字节数据*/
    private static final int OAD_BLOCK_BUF_SIZE = OAD_BLOCK_SIZE + 2;
    /**缓存区 向蓝牙写入一块数据*/
    private byte[] oadBuf = new byte[OAD_BLOCK_BUF_SIZE];
    /**当前正在传输第几块数据*/
    private int blockIdx;
    /**共有这么多块要传输*/
    private int blockIdxTotal;
    /**
     * Pause after each block write. It starts at 2 ms, is raised to 50 ms whenever the device
     * requests a block, and then drops by 1 ms per block back to the 2 ms floor.
     */
    private long writeOadBlockDelayMillis;

    /**完整的固件包数据*/
    private byte[] firmwareData;


    /**
     * Handles write confirmations and notifications for this protocol and hands results to the
     * waiting upload thread through mRequestCompleted, mError, mReceivedData and notifyLock.
     */
    protected class BekenBluetoothCallback extends BaseBluetoothGattCallback {

        /**
         * For block writes, the first two bytes of the written value are the little-endian block
         * number. blockIdx advances only when that number equals the block expected, so a
         * confirmation for an older block does not skip ahead.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final UUID charUUID = characteristic.getUuid();
            final byte[] charValue = characteristic.getValue();
            if (charUUID.equals(UUID_BLOCK)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logv("Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE,
                            "Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    final int block = (charValue[0] & 0xFF) | ((charValue[1] << 8) & 0xFF00);
                    if (block == blockIdx) {
                        // The block that was written is the expected one, move on to the next block
                        blockIdx++;
                        mProgressInfo.setBytesSent(blockIdx * OAD_BLOCK_SIZE);
                    }
                } else {
                    loge("Characteristic write " + characteristic.getUuid() + " error: " + status);
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE,
                            "Characteristic write " + characteristic.getUuid() + " error: " + status);
                }
                mRequestCompleted = true;
                // Notify waiting thread
                notifyLock();
            }  else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logv("Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE,
                            "Data written to " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
                    mRequestCompleted = true;
                    // Notify waiting thread
                    notifyLock();
                } else {
                    // Once a reset request has been sent, a failed write still counts as completed
                    // and no error code is recorded.
                    if (mResetRequestSent) mRequestCompleted = true;
                    else {
                        loge("Characteristic write error: " + status);
                        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Characteristic write error: " + status);
                        // Marks the error as a connection error so the wait in write() stops and
                        // write() throws a DfuException with this code.
                        mError = status | DfuBaseService.ERROR_CONNECTION_MASK;
                    }
                    notifyLock();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID charUUID = characteristic.getUuid();
            final byte[] data = characteristic.getValue();

            logv("Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE,
                    "Notification received from " + characteristic.getUuid() + ", value 0x" + parse(characteristic));

            // Block notifications carry the number of the block the device wants next; any other
            // notification is stored in mReceivedData instead.
            if (charUUID.equals(UUID_BLOCK)) {
                if (data == null || data.length < 2) {
                    logw("Invalid block request received");
                    return;
                }
                // Little-endian decode; for example, bytes 0x05 0x01 give 0x0105 = 261.
                final int requireBlock = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                logd("require block " + requireBlock);
                // The device may jump forward or ask for an earlier block, and blockIdx follows
                // either way. Progress is updated only on a forward jump; a request for block 10
                // reports 10 * 16 - 1 = 159 bytes sent.
                if(requireBlock > blockIdx){ blockIdx = requireBlock; mProgressInfo.setBytesSent(blockIdx * OAD_BLOCK_SIZE - 1);}
                else blockIdx = requireBlock;

                // A request from the device slows the writer to 50 ms per block. The loop in
                // performDfu then shortens the wait by 1 ms per block, waiting 50, 49, ..., 3 ms
                // over 48 blocks before returning to 2 ms.
                writeOadBlockDelayMillis = 50L;

                notifyLock();
            }
            else {
                mReceivedData = data;
                notifyLock();
            }
        }

    }


    BekenDfuImpl(final Intent intent, final DfuBaseService service) {
        super(intent, service);
    }

    /**
     * Succeeds only when the OTA service has both the identify and the block characteristic, and
     * caches them for performDfu.
     */
    @Override
    public boolean isClientCompatible(final Intent intent, final BluetoothGatt gatt) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        final BluetoothGattService ota_service = gatt.getService(UUID_OTA_SERVICE);
        if (ota_service == null) return false;
        final BluetoothGattCharacteristic identify = ota_service.getCharacteristic(UUID_IDENTIFY);
        final BluetoothGattCharacteristic block = ota_service.getCharacteristic(UUID_BLOCK);
        if (identify == null || block == null) return false;
        charIdentify = identify;
        charBlock = block;
        return true;
    }

    @Override
    public boolean initialize(final Intent intent, final BluetoothGatt gatt, final int fileType, final InputStream firmwareStream,
                              final InputStream initPacketStream) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        final boolean started = super.initialize(intent, gatt, fileType, firmwareStream, initPacketStream);
        if (started) {
            // An archive gives the length of its application part; for a plain stream the size
            // comes from the progress info set up by the base initialize.
            final int size = firmwareStream instanceof ArchiveInputStream ? ((ArchiveInputStream) firmwareStream).getApplication().length : mProgressInfo.getImageSizeInBytes();
            if(size > 256 * 1024){ // 256KB 最大的固件包固件内容大小
                throw new DfuException("firmware too large", 7940);
            }
            if(size < OAD_BLOCK_SIZE){ // packet min size
                throw new DfuException("firmware too small", 4108);
            }
            // Rounds the size up to whole 16-byte blocks, so a 1000-byte image gives (1000 + 15) /
            // 16 = 63 blocks, a total of 1008 bytes.
            mProgressInfo.init(((size + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE) * OAD_BLOCK_SIZE, 1, 1);
        }
        return started;
    }

    /**
     * Needs isClientCompatible and initialize to have run. Progress comes from the callbacks, and
     * the loop's exit depends on blockIdx reaching blockIdxTotal.
     */
    @Override
    public void performDfu(final Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_STARTING);

        // Enable notifications on both the identify and the block characteristic
        if (charIdentify != null) {
            enableCCCD(charIdentify, NOTIFICATIONS);
            logd("IDENTIFY Characteristic " + charIdentify.getUuid() + " Notifications enabled");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "IDENTIFY Characteristic " + charIdentify.getUuid() + " Notifications enabled");
        }
        if(charBlock != null) { enableCCCD(charBlock, NOTIFICATIONS); logd("BLOCK Characteristic " + charBlock.getUuid() + " Notifications enabled");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "BLOCK Characteristic " + charBlock.getUuid() + " Notifications enabled");}

        // The whole image is held in memory so blocks can be re-sent at any offset the device
        // requests.
        if(mFirmwareStream instanceof ArchiveInputStream) firmwareData = ((ArchiveInputStream)mFirmwareStream).getApplication();
        else {
            try{
                firmwareData = FileUtils.read(mFirmwareStream);
            }catch (Exception e){
                throw new DfuException("Error while reading firmware: "+e, DfuBaseService.ERROR_FILE_ERROR);
            }
        }
        // bytes 6..7 of the header hold the image length (little endian) in flash words
        int firmwareSize = (firmwareData[6] & 0xFF) | ((firmwareData[7] & 0xFF) << 8);
        // Each 16-byte block is four 4-byte words, so the word count divided by 4 is the block
        // count; 4096 words give 1024 blocks.
        blockIdxTotal = firmwareSize / 4;
        // Staying at -1 keeps the wait below pending until the first block request notification
        // sets a real index.
        blockIdx = -1; // becomes >= 0 once the device requests a block

        long startTime = SystemClock.elapsedRealtime();
        
        // send Identify
        writeIdentify();
        // 等待设备回复 最长不能超过500ms  否则抛出异常
        if(waitUntil(()-> blockIdx >= 0, SystemClock.elapsedRealtime() + 500, "Wait device ready after IDENTIFY write error") )
            throw new DfuException(("Wait device ready after IDENTIFY write error") + ": timeout", 4104);

        writeOadBlockDelayMillis = 2L;
        // Each pass sends the block at blockIdx; the index moves on only when a write confirmation
        // echoes the expected number or a notification moves it. The same block can therefore be
        // written more than once.
        do{
            writeOadBlock();
            // 等待设备回复 最长不能超过 writeOadBlockDelayMillis 否则 继续写数据
            waitUntil(()-> false, SystemClock.elapsedRealtime() + writeOadBlockDelayMillis, "Wait device ready after IDENTIFY write error") ;
            if(writeOadBlockDelayMillis > 2L)--writeOadBlockDelayMillis;
        }while(blockIdx < blockIdxTotal);


        final long endTime = SystemClock.elapsedRealtime();
        // The byte count is read back from progress, so it reflects whole blocks confirmed or
        // requested, not the header length.
        final int imageSize = mProgressInfo.getBytesSent();
        final long duration = (endTime - startTime);
        logi("Transfer of " + (imageSize) + " bytes has taken " + duration + " ms");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_APPLICATION, "Upload completed in " + duration + " ms");

        // The transfer is finished, wait for the device to disconnect.
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_DISCONNECTING);

        // The device is expected to drop the link itself once it has all blocks.
        mService.waitUntilDisconnected();
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_INFO, "Disconnected by the remote device");

        // Called with fileComplete false, so whether the services cache is refreshed depends only
        // on the keep-bond extra.
        finalize(intent,false);
    }

    @Override
    public DfuCallback.DfuGattCallback getGattCallback() {
        return mBluetoothCallback;
    }

    private void writeOadBlock() throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        logv("Sending OAD BLOCK data: "+blockIdx+"/"+blockIdxTotal);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending OAD BLOCK data: "+blockIdx+"/"+blockIdxTotal);
        // first 2 byte of oadBuf means block number, and followed 16 byte for data
        final int idx = blockIdx;
        // Bytes 0 and 1 hold the block number, little-endian, matching how the callbacks decode
        // it.
        oadBuf[0] = (byte)((idx) & 0xFF);
        oadBuf[1] = (byte)((idx>>8) & 0xFF);
        // Long arithmetic keeps the offset from overflowing. The clamp below copies fewer than 16
        // bytes near the end: for a 1000-byte image, block 62 starts at 992 and copies 8 bytes.
        final long block = (long) idx * 16;
        final int dataSize = (int) Math.max(0L, Math.min(16L, firmwareData.length - block));
        if (dataSize > 0) {
            System.arraycopy(firmwareData, (int) block, oadBuf, 2, dataSize);
        }
        // The rest of the buffer is cleared, so no bytes from the previous block remain; a block
        // wholly past the end is sent as all zeros.
        if(dataSize < 16){
            // fill '0' at tail
            Arrays.fill(oadBuf,dataSize + 2, oadBuf.length, (byte)0);
        }
        write(charBlock, oadBuf, 0, oadBuf.length);
    }

    private void writeIdentify() throws DfuException, DeviceDisconnectedException, UploadAbortedException {
        logv("Sending IDENTIFY data");
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Sending IDENTIFY data");
        // The identify packet is the image's first 16 bytes, the same header whose bytes 6 and 7
        // give the length.
        write(charIdentify, firmwareData, 0, 16);
    }

    /**
     * Sends one value without a response request and blocks until a callback marks it complete,
     * reports an error, or the link drops. Stops, failures and disconnects are surfaced as
     * exceptions after the wait.
     */
    protected void write(final BluetoothGattCharacteristic characteristic, final byte[] buffer, final int offset, final int length)
            throws DeviceDisconnectedException, DfuException, UploadAbortedException {
        // This method is SYNCHRONOUS and wait until the data will be written or if an error occurs
        // To be used to send data packet by packet.
        waitIfPaused();

        // On an earlier abort, error or reset request nothing is written. Only an abort throws
        // here; other cases fall through to the error and connection checks at the end.
        if (mAborted || mError != 0 || mResetRequestSent) {
            logw("Upload terminated");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Upload terminated");
            if (mAborted)
                throw new UploadAbortedException();
        } else {
            mReceivedData = null;
            mError = 0;
            mRequestCompleted = false;

            final byte[] data;
            // The caller's array is used directly only when the whole of it is to be sent;
            // otherwise the range is copied so the characteristic gets exactly length bytes.
            if (offset == 0 && buffer.length == length) {
                data = buffer;
            } else {
                data = new byte[length];
                System.arraycopy(buffer, offset, data, 0, length);
            }

            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE); //需告诉设备不需要响应
            characteristic.setValue(data);

            logv("Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(data));
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE,
                    "Writing to characteristic " + characteristic.getUuid() + ", value 0x" + parse(data));
            logv("gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
            mGatt.writeCharacteristic(characteristic);
            try {
                synchronized (mLock) {
                    // Waits until the write completes, an error is set or the connection is lost,
                    // and keeps waiting while paused even if one of those has happened.
                    while ((!mRequestCompleted && mConnected && mError == 0) || mPaused) {
                        mLock.wait();
                    }
                }
            } catch (final InterruptedException e) {
                // An interrupt only ends the wait; the error and connection checks below still
                // decide the outcome.
                loge("Sleeping interrupted", e);
            }
        }
        if (mError != 0)
            throw new DfuException("Unable to write 0x"+parse(buffer), mError);
        if (!mConnected)
            throw new DeviceDisconnectedException("Unable to write 0x"+parse(buffer) + ": device disconnected");
    }

    /**
     * Clears the services cache unless the bond is to be kept and the file is incomplete, closes
     * the GATT connection, waits through mService.waitFor, then reports completion.
     */
    private void finalize(final Intent intent, final boolean fileComplete) {
        final boolean keepBond = intent.getBooleanExtra("com.obvelio.fundo.dfu.extra.EXTRA_KEEP_BOND", false);
        mService.refreshDeviceCache(mGatt, !keepBond || fileComplete); // clear the services cache unless the bond is to be kept
        mService.close(mGatt);
        mService.waitFor(1400);
        mProgressInfo.setProgress(DfuBaseService.PROGRESS_COMPLETED);
    }

}
