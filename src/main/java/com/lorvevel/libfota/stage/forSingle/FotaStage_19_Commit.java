package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

/**
 * Final stage of the single-device flow: sends the commit command and reports completion to
 * listeners only when the device answers with status zero.
 */
public class FotaStage_19_Commit extends FotaStage {

    public FotaStage_19_Commit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "19_Commit";
        mRaceId = 7170;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.Commit;


    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */
    @Override
    public void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = 0;

        // Byte 90 is the packet type of a command that expects a response; the one-byte payload carries a single zero.
        RacePacket cmd =  new RacePacket((byte) 90, mRaceId, payload);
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

        // Only a zero status marks success; any other status resets the packet to NotSend rather
        // than raising an error.
        if (status == 0x0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // Listeners hear FotaComplete here, after the commit response, not when the command is
            // sent.
            gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.FotaComplete);
        }
        else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
