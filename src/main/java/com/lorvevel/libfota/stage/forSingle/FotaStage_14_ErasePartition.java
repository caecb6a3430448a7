/*
 * Sends one erase command for each partition still flagged as differing and not already erased,
 * then waits until each command has a successful response. genRacePackets builds the commands and
 * counts them in two static counters, parsePayloadAndCheckCompeted matches responses to commands
 * by partition address, and isCompleted reports done once every mapped command is Success.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FotaStage_14_ErasePartition extends FotaStage {

    /**
     * Static, so shared by all instances and reset whenever one is constructed; the total counts
     * every partition visited, the real count only those queued.
     */
    public static int gTotalEraseCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_14_ErasePartition(LorvevelRaceOtaMgr otaMgr)
    {
        super(otaMgr);
        TAG = "14_ErasePartition";
        mRaceId = 0x0404;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.DiffFlashPartitionEraseStorage;

        mTxSchedulePriority = TxSchedulePriority.Low;

        gTotalEraseCmdCount = 0;
        gRealEraseCmdCount = 0;
    }

    @Override
    public void genRacePackets()
    {
        for(PARTITION_DATA pd : gSingleDeviceDiffPartitions.values())
        {
            // Counted before the skip test, so skipped partitions are included.
            gTotalEraseCmdCount ++;
            // mIsDiff may already have been cleared by the compare stage when the digests matched.
            if (!pd.mIsDiff || pd.mIsErased)
            {
                continue;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte storageType = mOtaMgr.getFotaStorageType();
            // Payload layout: storage type, the int 4096 as bytes from Converter.intToByteArray,
            // then the partition address.
            bos.write(storageType);
            try
            {
                bos.write(Converter.intToByteArray(4096));
                bos.write(pd.mAddr);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            byte[] payload = bos.toByteArray();

            RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId);
            cmd.setPayload(payload);

            mCmdPacketQueue.offer(cmd);

            // Keyed by address alone, since responses are matched by address only.
            String mapKey = Converter.byte2HexStr(pd.mAddr);
            mCmdPacketMap.put(mapKey, cmd);
            gRealEraseCmdCount ++;
        }

        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int packetIdx, byte[] payload,
                                             byte returnStatus, int resonseCounter)
    {
        gLogger.d(TAG, "resp status: "+returnStatus);
        // A failed response neither advances the progress count nor marks its packet, so
        // isCompleted stays false for it.
        if(returnStatus != 0)
        {
            return;
        }

        mResonseCounter ++;
        String updating = String.format("Erasing: %d / %d",
                mResonseCounter, mInitialQueuedSize);
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(updating);

        // Response layout: byte 7 storage type, bytes 8-11 read as role, bytes 12-15 the address
        // used as the key.
        byte storageType = payload[7];
        byte[] role = Arrays.copyOfRange(payload, 8, 12);
        byte[] addr = Arrays.copyOfRange(payload, 12, 16);
        String mapKey = Converter.byte2HexStr(addr);

        RacePacket cmd = mCmdPacketMap.get(mapKey);
        if(cmd != null)
        {
            if(returnStatus == 0)
            {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            }
            else
            {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }

    @Override
    public boolean isCompleted()
    {

        //check all
        for(RacePacket cmd : mCmdPacketMap.values())
        {
            if(cmd.getPacketStatusEnum() != PacketStatusEnum.Success)
            {
                gLogger.d(TAG, "addr is not resp yet: "+Converter.byte2HexStr(cmd.getAddr()));
                return false;
            }
        }
        return true;
    }
}
