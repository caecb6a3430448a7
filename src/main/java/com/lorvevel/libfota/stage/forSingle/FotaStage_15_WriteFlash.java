/*
 * Turns every diff partition of the shared single-device map into one program command per 256-byte
 * page, keyed in the command map by the page address as hex text. Replies may confirm several
 * pages at once, so parsing looks each listed address up in that map and marks its command
 * Success, counting each page once for the progress message. The static counters let progress
 * include the pages that were never sent.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.model.StoragePageData;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Programs the partitions still marked diff, one 256-byte page per command; pages that are all
 * 0xFF are left as erased. A reply lists the addresses of the pages the device has written.
 */
public class FotaStage_15_WriteFlash extends FotaStage {
    private static final int PAGE_SIZE = 256;

    /**
     * 16 pages per partition, sent or not, against the commands really sent; the manager's progress
     * counts the pages skipped as done.
     */
    public static int gTotalProgramCmdCount;
    public static int gRealProgramCmdCount;

    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_15_WriteFlash(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "15_WriteFlash";
        mRaceId = 0x0402;
        mFotaStageIndex = FotaStageEnum.WriteFlash;
        // Low priority lets program commands go out without the scheduler waiting on each one.
        mTxSchedulePriority = TxSchedulePriority.Low;

        // Reset only here; genRacePackets adds to them, so a second call on the same stage counts
        // everything twice.
        gTotalProgramCmdCount = 0;
        gRealProgramCmdCount = 0;
    }

    @Override
    public void genRacePackets() {
        for (PARTITION_DATA pd : gSingleDeviceDiffPartitions.values()) {
            gTotalProgramCmdCount += PARTITION_SIZE / PAGE_SIZE;
            if (!pd.mIsDiff) {
                continue;
            }

            int startAddress = Converter.bytesToInt32(pd.mAddr);
            // A partition of 1000 bytes gives offsets 0, 256, 512 and 768; the last page copies
            // 232 bytes and the rest stays 0xFF.
            for (int offset = 0; offset < pd.mDataLen; offset += PAGE_SIZE) {
                byte[] data = new byte[PAGE_SIZE];
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(pd.mData, offset, data, 0, Math.min(PAGE_SIZE, pd.mDataLen - offset));
                if (ContentChecker.isAllDummyHexFF(data)) {
                    continue;
                }

                CRC8 crc8 = new CRC8((byte) 0);
                crc8.update(data);
                byte[] addr = Converter.intToByteArray(startAddress + offset);
                StoragePageData page = new StoragePageData((byte) crc8.getValue(), addr, data);

                // storage type, page count, then the page
                byte[] payload = new byte[2 + 261];
                payload[0] = mOtaMgr.getFotaStorageType();
                payload[1] = 1;
                System.arraycopy(page.toRaw(), 0, payload, 2, 261);

                RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
                cmd.setAddr(addr);
                mCmdPacketQueue.offer(cmd);
                // The key must equal the hex of the four address bytes the reply lists, so both
                // sides need the same byte order.
                mCmdPacketMap.put(Converter.byte2HexStr(addr), cmd);
                gRealProgramCmdCount++;
            }
        }

        // Denominator of the progress text shown as each page is confirmed.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Reply: status, storage type at 7, page count at 8, then that many 4-byte page addresses.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            // A failed reply leaves every page's status as it was; nothing is set to NotSend here.
            return;
        }

        int pageCount = payload[8] & 0xFF;
        // The bound stops at the payload's end even if the count claims more: a 17-byte payload
        // yields at most two addresses.
        for (int i = 0; i < pageCount && 9 + i * 4 + 4 <= payload.length; i++) {
            String key = Converter.byte2HexStr(Arrays.copyOfRange(payload, 9 + i * 4, 13 + i * 4));
            RacePacket cmd = mCmdPacketMap.get(key);
            if (cmd == null || cmd.getPacketStatusEnum() == PacketStatusEnum.Success) {
                continue;
            }
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mResonseCounter++;
            gLorvevelFotaListenerMgr.notifyAppListenerStatus(
                    String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
        }
    }
}
