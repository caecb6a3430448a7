/*
 * Queries the device's LE link status with an empty-payload request. When the reply reports at
 * least one link, it passes the first link's 6-byte address and address type to the OTA manager.
 * Success is set only in that case: a zero status with no links leaves the packet status
 * untouched, and a non-zero status sets NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

import java.util.Arrays;

public class FotaStage_00_GetLeLinkStatus extends FotaStage {

    public FotaStage_00_GetLeLinkStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetLeLinkStatus";
        mRaceId = 3282;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.GetLeLinkStatus;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket((byte) 90,
                mRaceId //race id
        );

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);

    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);

        if(payload.length < 7)
            return;

            RacePacket pkt = mCmdPacketMap.get(TAG);

            if (status == 0) {
                // The link count is at offset 7, the address at bytes 8 to 13 and the address type
                // at 14.
                byte bleLinkNum = payload[7];
                // This is a signed byte comparison, so counts of 128 and above read as negative
                // and count as no link.
                if(bleLinkNum > 0){
                    byte[] bleAddr = Arrays.copyOfRange(payload, 8, 8+6);
                    byte addrType = payload[8+6];

                    mOtaMgr.setSmartPhoneBleInfo(bleAddr, addrType);
                    pkt.setPacketStatusEnum(PacketStatusEnum.Success);
                }
            } else {
                pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
    }
}
