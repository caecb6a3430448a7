/*
 * Reads a model name from an NV key through the base class's read-NV-key packet. When the reply is
 * long enough, it converts a 20-byte field to ASCII and passes it to the model-name listeners. A
 * reply length of 40 or less leaves the packet NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class FotaStage_00_GetModelName extends FotaStage {
    /**
     * The key id is cast to short when encoded. 62720 is above Short.MAX_VALUE and becomes a
     * negative short with the same 16 bits.
     */
    private int mNvKeyID = 62720;

    public FotaStage_00_GetModelName(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetModelName";
        mFotaStageIndex = FotaStageEnum.GetModelName;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = super.genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        // The length is built from payload bytes 3 and 2, passed in that argument order.
        int len = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(TAG, "resp length: " + len);

        RacePacket pkt = mCmdPacketMap.get(TAG);

        // The length must be over 40 because the two 20-byte fields start at offset 8 and end at
        // 48.
        if (len > 40) {

            // first model name field, not used
            byte[] data = Arrays.copyOfRange(payload, 7 + 1, 7 + 1 + 20);

            // second model name field, reported to listeners
            data = Arrays.copyOfRange(payload, 7 + 1 + 20, 7 + 1 + 20 + 20);
            String modelName = Converter.hexToAsciiString(data);

            gLorvevelFotaListenerMgr.notifyModelName(modelName);

            mIsRespSuccess = true;
            mStatusCode = 0;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
