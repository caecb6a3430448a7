/*
 * Sends a fixed set of LE connection parameters for the BLE address and address type given at
 * construction. The reply counts as successful only when it reports at least one link whose
 * address matches the stored one byte for byte. A zero status with no links or a different address
 * leaves the packet status unchanged, and a non-zero status sets NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FotaStage_00_SetLeConnectionParam extends FotaStage {
    byte mBleAddrType;
    byte[] mBleAddr;

    public FotaStage_00_SetLeConnectionParam(LorvevelRaceOtaMgr otaMgr, byte[] bleAddr, byte bleAddrType) {
        super(otaMgr);
        TAG = "00_SetLeConnectionParam";
        mRaceId = 3282;
        mRaceRespType = 93;

        List<byte[]> list = Arrays.asList(bleAddr);
        Collections.reverse(list);
        // The caller's array itself is stored, so later changes the caller makes to it show up in
        // both the packet and the match check.
        mBleAddr = bleAddr;

        mBleAddrType = bleAddrType;
        mFotaStageIndex = FotaStageEnum.SetLeConnectionParam;
    }

    @Override
    public void genRacePackets() {
        // Each parameter is two bytes, in the order shown; the values are fixed and cannot be
        // configured.
        byte[] interval = {(byte) 0x0C, (byte) 0x00};
        byte[] interval2 = {(byte) 0x0C, (byte) 0x00};
        byte[] latency = {(byte) 0x00, (byte) 0x00};
        byte[] supervision = {(byte) 0x00, (byte) 0x02};
        // Layout: the address type, 6 address bytes, then the four 2-byte parameters, 15 bytes in
        // all.
        byte[] data = new byte[1 + 6 + interval.length + interval2.length + latency.length + supervision.length]; //1 + 6 + 2 + 2 + 2 + 2
        int destPos = 0;

        data[0] = mBleAddrType;
        destPos += 1;

        // Exactly 6 bytes are copied, so the stored address needs at least 6 bytes or arraycopy
        // throws.
        System.arraycopy(mBleAddr, 0, data, destPos, 6);
        destPos += 6;

        System.arraycopy(interval, 0, data, destPos, interval.length);
        destPos += interval.length;

        System.arraycopy(interval2, 0, data, destPos, interval2.length);
        destPos += interval2.length;

        System.arraycopy(latency, 0, data, destPos, latency.length);
        destPos += latency.length;

        System.arraycopy(supervision, 0, data, destPos, supervision.length);

        RacePacket pkt = new RacePacket((byte) 90,
                mRaceId, // race id
                data);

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
            byte bleLinkNum = payload[7];
            if(bleLinkNum > 0) {
                // Unlike the link-status query, this reply puts the address type at offset 8,
                // before the address at 9 to 14.
                byte addrType = payload[7 + 1];
                byte[] bleAddr = Arrays.copyOfRange(payload, 7 + 2, 7 + 2 + 6);

                if (Arrays.equals(mBleAddr, bleAddr)) {
                    pkt.setPacketStatusEnum(PacketStatusEnum.Success);
                }
            }
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
