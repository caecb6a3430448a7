/*
 * Runs one inquiry command and, on a successful reply, reads storage type, partition address and
 * partition size from fixed offsets and stores them in the manager for later stages. A successful
 * reply must be at least 17 bytes long, or the array reads throw. An unusable address raises
 * WRONG_PARTITION_ADDR, and then only the storage type is stored.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Asks the device where its FOTA partition is: storage type, start address and size, kept in the
 * manager for the stages that follow.
 */
public class FotaStage_10_InquiryFota extends FotaStage {

    public FotaStage_10_InquiryFota(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "10_InquiryFota";
        mRaceId = 0x1C04;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.InquiryFota;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, new byte[]{0});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        // Marked Success before the fields are checked, so a rejected address still counts as a
        // successful reply; the error flag carries the failure.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // byte 7 reserved, 8 storage type, 9-12 partition address, 13-16 partition size
        byte storageType = payload[8];
        int address = Converter.bytesToInt32(Arrays.copyOfRange(payload, 9, 13));
        int size = Converter.bytesToInt32(Arrays.copyOfRange(payload, 13, 17));
        mOtaMgr.setFotaStorageType(storageType);

        // as for two devices, address 0 is only valid for storage type 1
        if (storageType == 1 || address != 0) {
            mOtaMgr.setFotaAgentPartitionStartAddress(address);
            mOtaMgr.setFotaAgentPartitionLength(size);
        } else {
            gLogger.e(TAG, FotaErrorEnum.WRONG_PARTITION_ADDR.name());
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.WRONG_PARTITION_ADDR;
        }
    }
}
