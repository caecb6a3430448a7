/*
 * Writes a state value to the device as a two-byte little-endian payload and defines no response
 * handler of its own.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_WriteState extends FotaStage {
    private int mStateEnum;

    public FotaStage_00_WriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        TAG = "00_WriteState";
        mRaceId = 7174;
        mRaceRespType = 91;
        mStateEnum = stateEnum;
        mFotaStageIndex = FotaStageEnum.WriteState;

    }

    @Override
    public void genRacePackets() {
        // Low byte first: a state of 0x0211 is sent as {0x11, 0x02}, and any bits above 16 are
        // dropped.
        byte[] tmp = new byte[2];
        tmp[0] = (byte) (mStateEnum & 0xFF);
        tmp[1] = (byte) ((mStateEnum >> 8) & 0xFF);

        RacePacket pkt = new RacePacket((byte) 90,
                mRaceId, // race id
                tmp);

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

}
