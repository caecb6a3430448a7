/*
 * Builds a single command with no payload for mRaceId, queues it for sending and stores it in
 * mCmdPacketMap under TAG. The class does not override the response parser, so handling of the
 * reply and the packet status come from FotaStage.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_20_TwsStartTranscation  extends FotaStage {

    public FotaStage_20_TwsStartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsStartTranscation";
        mRaceId = 7184;

        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsStartTranscation;
    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */
    @Override
    public void genRacePackets() {
        RacePacket cmd =  new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
