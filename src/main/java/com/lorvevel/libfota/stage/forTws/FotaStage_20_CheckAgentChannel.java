/*
 * Asks the device which channel the agent is on and records the answer in the OTA manager.
 * genRacePackets queues one command with no payload and stores it in mCmdPacketMap under TAG.
 * parsePayloadAndCheckCompeted fetches that packet by TAG and marks it Success on a zero status,
 * or NotSend otherwise.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_20_CheckAgentChannel extends FotaStage {

    public FotaStage_20_CheckAgentChannel(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "20_CheckAgentChannel";
        mRaceId = 3284;
        mFotaStageIndex = FotaStageEnum.CheckAgentChannel;

    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */
    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    /**
     * 实现必要的方法
     * 解析resp payload
     * 设定相对应的PacketStatusEnum
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceType, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (status == 0x0) {
            // Only byte 7 is read, so a success response must hold at least eight bytes; 0x01
            // gives true and any other value gives false.
            boolean isRight = (payload[7] == 0X01);
            mOtaMgr.setAgentIsRight(isRight);
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }


    }

}
