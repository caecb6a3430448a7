/*
 * Builds the cancel command for a FOTA session and handles its reply. A zero status marks the
 * queued packet successful, clears the shared FOTA-started flag on RacePacket and reports
 * USER_CANCELLED to the app listeners. Any other status leaves the packet as NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_Cancel extends FotaStage {
    /**
     * Reason byte, copied unchanged as the last payload byte.
     */
    private byte mReason;
    private boolean mIsTws = false;

    public FotaStage_00_Cancel(LorvevelRaceOtaMgr otaMgr, boolean isTws, byte reason) {
        super(otaMgr);
        TAG = "00_Cancel";
        mRaceId = 7171;
        mRaceRespType = 91;

        mIsTws = isTws;
        mReason = reason;
        mFotaStageIndex = FotaStageEnum.Cancel;
    }

    @Override
    public void genRacePackets() {
        // The execute stage byte is 3 when the stage was built for TWS and 1 otherwise.
        int executeStage = 0;
        if(mIsTws) {
            executeStage = 3;
        }
        else {
            executeStage = 1;
        }
        //subId (1 Byte) + execute stage (1 Byte) + fota cancel reason (1 Byte)
        RacePacket pkt = new RacePacket((byte) 90,
                7171, // race id
                new byte[]{7, (byte) executeStage, mReason});

        // The packet is queued for sending and also kept under TAG, so the response handler can
        // find it and set its status.
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            RacePacket.setIsFotaStarted(false);
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None,
                    FotaErrorEnum.USER_CANCELLED);
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
