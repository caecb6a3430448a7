/*
 * Prepares both earbuds' partition maps and asks each for its erase status. One shared input
 * stream means both devices get the same image, split at their own partition addresses; otherwise
 * agent and partner images are read separately. The maps are stored as right and left according to
 * checkAgentIsRight, one command per role is queued keyed by the role byte, and each reply marks
 * erased partitions in the map of the device that sent it. The skip type is chosen in isCompleted,
 * only once the base class reports both commands done.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * Cuts the agent's and the partner's firmware (one file for both, or one each) into 4K partitions
 * at each one's FOTA partition and asks both which partitions are erased; the maps are kept as the
 * right and the left device's.
 */
public class FotaStage_22_TwsGetEraseStatus extends FotaStage {

    public FotaStage_22_TwsGetEraseStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "22_TwsGetEraseStatus";
        mRaceId = 0x0430;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsGetPartitionEraseStatusStorage;
    }

    @Override
    public void genRacePackets() {
        LinkedHashMap<String, PARTITION_DATA> agent, partner;
        try {
            InputStream in = mOtaMgr.getFotaInputStream();
            byte[] agentBin = readAll(in != null ? in : mOtaMgr.getFotaInputStreamAgent());
            // With one stream the partner reuses the agent's byte array; only the start address
            // differs.
            byte[] partnerBin = (in != null) ? agentBin : readAll(mOtaMgr.getmFotaInputStream_Partner());
            agent = genPartitions(agentBin, mOtaMgr.getFotaAgentPartitionStartAddress());
            partner = genPartitions(partnerBin, mOtaMgr.getFotaPartnerPartitionStartAddress());
        } catch (IOException e) {
            // Any read failure queues neither command and leaves both maps untouched.
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }
        gTwsRightDeviceDiffPartitions = mOtaMgr.checkAgentIsRight() ? agent : partner;
        gTwsLeftDeviceDiffPartitions = mOtaMgr.checkAgentIsRight() ? partner : agent;

        addCmd(AgentPartnerEnum.AGENT.getId(), mOtaMgr.getFotaAgentPartitionStartAddress(), agent.size());
        addCmd(AgentPartnerEnum.PARTNER.getId(), mOtaMgr.getFotaPartnerPartitionStartAddress(), partner.size());
    }

    private void addCmd(byte role, int address, int partitionCount) {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId,
                genEraseStatusPayload(mOtaMgr.getFotaStorageType(), role, address, partitionCount * PARTITION_SIZE));
        mCmdPacketQueue.offer(cmd);
        // replies are matched by the role at offset 8
        mCmdPacketMap.put(Converter.byte2HexStr(role), cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        // Read before the status check, since the role is needed to find which command a failing
        // reply belongs to; an unknown role is ignored.
        byte role = payload[8];
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(role));
        if (cmd == null) {
            return;
        }
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        // Agent replies go to the right map when the agent is right, partner replies when it is
        // not. Example: partner role with the agent on the left gives false == false, so right.
        boolean isRight = (role == AgentPartnerEnum.AGENT.getId()) == mOtaMgr.checkAgentIsRight();
        markErased((isRight ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions).values(), payload);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
    }

    /**
     * Once both replied: nothing to compare or erase when every partition of both is erased, nothing
     * to compare when both first partitions are.
     */
    @Override
    public boolean isCompleted() {
        // Until both role commands succeed, no skip type is set.
        if (!super.isCompleted()) {
            return false;
        }
        if (isAllErased(gTwsRightDeviceDiffPartitions.values()) && isAllErased(gTwsLeftDeviceDiffPartitions.values())) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else if (gTwsRightDeviceDiffPartitions.values().iterator().next().mIsErased
                && gTwsLeftDeviceDiffPartitions.values().iterator().next().mIsErased) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }
        return true;
    }
}
