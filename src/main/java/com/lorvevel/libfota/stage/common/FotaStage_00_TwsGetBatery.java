/*
 * Checks one earbud's battery before an update: it queues a single command whose payload is the
 * role byte, and on a successful reply reports role and level to listeners, flagging BATTERY_LOW
 * when the level is under the manager's threshold.
 */
package com.lorvevel.libfota.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;

/**
 * Reads the battery level of the agent or the partner, chosen by the id, and stops the update when
 * it is below the manager's threshold.
 */
public class FotaStage_00_TwsGetBatery extends FotaStage {
    private byte mAgentOrPartner;

    public FotaStage_00_TwsGetBatery(LorvevelRaceOtaMgr otaMgr, byte id) {
        super(otaMgr);
        TAG = "00_TwsGetBatery";
        mRaceId = 0x0CD6;
        mRaceRespType = 91;
        // Sent as the whole one-byte payload of the command.
        mAgentOrPartner = id;
        mFotaStageIndex = FotaStageEnum.TwsGetBattery;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket((byte) 90, mRaceId, new byte[]{mAgentOrPartner});

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (status == 0) {
            // byte 7 is the role, byte 8 the level in percent
            int level = payload[8] & 0xFF;
            gLorvevelFotaListenerMgr.notifyBatteryStatus(payload[7], level);

            if (level < mOtaMgr.getBatteryThrd()) {
                gLorvevelFotaListenerMgr.notifyBatteryLevelLow();
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.BATTERY_LOW;
                // Returns before marking the packet Success, so a low battery leaves the packet's
                // status as it was and only the error flag is set.
                return;
            }
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
