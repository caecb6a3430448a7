/*
 * Loads the whole firmware image, splits it into the shared single-device partition map starting
 * at the agent's partition address, and sends one erase-status query covering the full span. The
 * reply marks each partition erased or not, and that result picks the skip type later stages read;
 * the same map is what WriteFlash walks to program pages.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage.SKIP_TYPE;

import java.io.IOException;

/**
 * Cuts the firmware into 4K partitions at the FOTA partition's address and asks the device which of
 * them are erased. With all of them erased there is nothing to compare or erase; with the first one
 * erased there is nothing to compare.
 */
public class FotaStage_12_GetEraseStatus extends FotaStage {

    public FotaStage_12_GetEraseStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "12_GetEraseStatus";
        mRaceId = 0x0430;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.GetPartitionEraseStatusStorage;
    }

    @Override
    public void genRacePackets() {
        try {
            gSingleDeviceDiffPartitions = genPartitions(readAll(mOtaMgr.getFotaInputStream()),
                    mOtaMgr.getFotaAgentPartitionStartAddress());
        } catch (IOException e) {
            // An unreadable image queues no command and leaves the partition map as it was; the
            // error goes straight to the app listener.
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }

        // The span length is partition count times PARTITION_SIZE, so 10 partitions of 4096 bytes
        // ask about 40960 bytes.
        byte[] payload = genEraseStatusPayload(mOtaMgr.getFotaStorageType(), AgentPartnerEnum.AGENT.getId(),
                mOtaMgr.getFotaAgentPartitionStartAddress(), gSingleDeviceDiffPartitions.size() * PARTITION_SIZE);
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        markErased(gSingleDeviceDiffPartitions.values(), payload);
        if (isAllErased(gSingleDeviceDiffPartitions.values())) {
            mSkipType = SKIP_TYPE.CompareErase_stages;
        } else if (gSingleDeviceDiffPartitions.values().iterator().next().mIsErased) {
            mSkipType = SKIP_TYPE.Compare_stages;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
