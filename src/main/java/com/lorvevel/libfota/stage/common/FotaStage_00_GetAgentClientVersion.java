/*
 * Asks the device for the firmware version of the side chosen by the constructor id and stores the
 * reply in the OTA manager, as the agent or client version depending on which side the response
 * names. The request counts as successful on any zero status, even when the payload is too short
 * or names neither side and nothing is stored.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {
    /**
     * The constructor overwrites this, so the default only holds before it runs.
     */
    private byte mAgentClientEnum = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_GetAgentClientVersion(LorvevelRaceOtaMgr otaMgr, byte id) {
        super(otaMgr);
        TAG = "00_GetAgentClientVersion";
        mRaceId = 7175;
        mAgentClientEnum = id;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.GetAgentClientVersion;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket((byte) 90,
                mRaceId, // race id
                new byte[]{mAgentClientEnum});

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (status == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);

            // Reply layout from offset 7: a side id byte, a version length byte, then that many
            // version bytes starting at offset 9.
            if (payload.length < 9)
                return;
            byte agentOrClient = payload[7];
            byte versionLen = payload[8];
            // The length is read unsigned, so 0xC8 means 200 rather than -56. A zero length is
            // dropped, and so is one too long for the payload, such as 10 with a 15-byte payload
            // that has only 6 bytes after offset 9.
            int versionLength = versionLen & 0xFF;
            if (versionLength == 0 || versionLength > payload.length - 9)
                return;
            byte[] version = new byte[versionLength];
            System.arraycopy(payload, 9, version, 0, versionLength);

            if (agentOrClient == AgentPartnerEnum.AGENT.getId()) {
                mOtaMgr.setAgentVersion(version);
            }
            else if(agentOrClient == AgentPartnerEnum.PARTNER.getId()) {
                mOtaMgr.setClientVersion(version);
            }
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
