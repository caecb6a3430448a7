/*
 * Reads the agent's client state and FOTA state from the device and passes both to the OTA
 * manager. genRacePackets queues a command with no payload under TAG. The response handler finds
 * that packet by TAG and marks it Success on a zero status, or NotSend otherwise.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_20_TwsQueryState extends FotaStage {

    public FotaStage_20_TwsQueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsQueryState";
        mRaceId = 7186;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsQueryState;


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
            // Each state is passed on as two raw bytes, client state from bytes 7-8 and FOTA state
            // from bytes 9-10, with no byte order applied. A success response therefore needs at
            // least 11 bytes.
            byte[] clientState = {payload[7], payload[8]};
            byte[] fotaState = {payload[9], payload[10]};
            mOtaMgr.setAgentClientFotaState(clientState, fotaState);

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

}
