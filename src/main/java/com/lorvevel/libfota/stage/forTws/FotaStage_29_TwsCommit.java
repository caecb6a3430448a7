/*
 * Sends one commit command with no payload. A response with status 0 marks it Success and tells
 * the dual-action listener that FOTA is complete, while any other status sets it back to NotSend.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_29_TwsCommit extends FotaStage {

    public FotaStage_29_TwsCommit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "29_TwsCommit";
        mRaceId = 0x1C11;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.TwsCommit;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int respLen) {
        gLogger.d(TAG, "resp status: " + respStatus);
        // The command is found by TAG, the key genRacePackets stored it under, so that method must
        // run first or cmd is null here.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (respStatus == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.FotaComplete);
        } else {
            // 將 status 存回 CMD 物件
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
