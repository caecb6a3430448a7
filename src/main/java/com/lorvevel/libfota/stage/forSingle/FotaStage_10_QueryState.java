/*
 * Sends one command with no payload and, when the reply's status is 0, copies the two state bytes
 * at offsets 7 and 8 into the manager in the order received; any other status marks the command
 * NotSend.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

/**
 * Reads the device's FOTA state (2 bytes, little endian) and hands it to the manager, which picks
 * the next action from it.
 */
public class FotaStage_10_QueryState extends FotaStage {

    public FotaStage_10_QueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "10_QueryState";
        mRaceId = 0x1C05;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.QueryState;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        // Keyed by TAG because the stage has just this one command to match.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // Reads index 8, so a successful reply shorter than 9 bytes throws
            // ArrayIndexOutOfBoundsException.
            mOtaMgr.setHistoryState(new byte[]{payload[7], payload[8]});
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
