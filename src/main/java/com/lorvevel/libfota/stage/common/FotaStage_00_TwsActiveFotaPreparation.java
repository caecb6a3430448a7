/*
 * Sends a one-byte preparation request naming the agent or partner side given at construction. A
 * zero status marks it successful and logs the side byte returned at offset 7; any other status
 * leaves it NotSend.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_TwsActiveFotaPreparation(LorvevelRaceOtaMgr otaMgr, byte id) {
        super(otaMgr);
        TAG = "00_TwsActiveFotaPreparation";
        mAgentOrClient = id;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsActiveFotaPreparation;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket((byte) 90,
                7193,// race id
                new byte[]{mAgentOrClient});

        // The race id is taken from the built packet here, not set in the constructor as in the
        // other stages, so mRaceId holds 7193 only after packets are generated.
        mRaceId = pkt.getRaceId();
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);

            byte agentOrClient = payload[7];
            gLogger.d(TAG, String.format("agentOrClient: %d", agentOrClient));
        }
        else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
