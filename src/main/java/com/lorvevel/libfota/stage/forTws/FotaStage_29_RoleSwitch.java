/*
 * Queues a single role-switch command with race id 0x0CD7 and no payload, stored in the map under
 * the stage's tag; the response type is 91, and responses go through the FotaStage base handling
 * since no parse method is overridden here.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_29_RoleSwitch extends FotaStage {

    public FotaStage_29_RoleSwitch(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "29_RoleSwitch";
        mRaceId = 0x0CD7;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.RoleSwitch;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
