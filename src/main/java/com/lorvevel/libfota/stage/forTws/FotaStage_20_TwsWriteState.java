/*
 * Sends a state value, fixed when the stage is constructed, to the device as a four-byte payload.
 * genRacePackets builds the payload from mStateEnum, queues the command and stores it under TAG.
 * The response parser is not overridden, so FotaStage handles the reply.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_20_TwsWriteState extends FotaStage {

    private int mStateEnum;
    public FotaStage_20_TwsWriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        TAG = "20_TwsWriteState";
        mRaceId = 7187; // 0x1C13;
        mStateEnum = stateEnum;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsWriteState;
    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */
    @Override
    public void genRacePackets() {


        byte[] payload = new byte[4];
        int fotaStateEnum = mStateEnum;

        // The low 16 bits of the state are written little-endian twice, first in bytes 0-1 and
        // then in bytes 2-3. For example, 0x0211 gives 11 02 11 02, and any bits above 16 are
        // dropped.
        payload[0] = (byte) (fotaStateEnum & 0xFF);
        payload[1] = (byte) ((fotaStateEnum >> 8) & 0xFF);
        payload[2] = (byte) (fotaStateEnum & 0xFF);
        payload[3] = (byte) ((fotaStateEnum >> 8) & 0xFF);

        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

}
