/*
 * Sends a one-byte request carrying the storage type from the OTA manager. On a zero status it
 * marks that request successful and logs the storage type the device reports; any non-zero status
 * leaves it NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_CheckIntegrity extends FotaStage {
    public FotaStage_00_CheckIntegrity(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_CheckIntegrity";
        mRaceId = 7169;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.CheckIntegrity;
    }

    @Override
    public void genRacePackets() {
        // The payload is one byte, the storage type read from the manager when packets are
        // generated.
        RacePacket pkt = new RacePacket((byte) 90,
                mRaceId, // race id
                new byte[]{mOtaMgr.getFotaStorageType()});

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);

            // The reported storage type sits at payload offset 7 and is only logged, not stored.
            byte storageType = payload[7];
            gLogger.d(TAG, "storageType:" + storageType);

        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
