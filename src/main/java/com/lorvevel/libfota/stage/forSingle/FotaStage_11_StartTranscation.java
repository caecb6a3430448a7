/*
 * Queues a single payload-free command keyed by the stage's TAG. It overrides no reply parsing, so
 * how the reply's status settles the command is left to the FotaStage base class.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

/**
 * Opens the FOTA transaction on the device; the reply carries only its status.
 */
public class FotaStage_11_StartTranscation extends FotaStage {

    public FotaStage_11_StartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "11_StartTranscation";
        mRaceId = 0x1C00;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.StartTranscation;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
