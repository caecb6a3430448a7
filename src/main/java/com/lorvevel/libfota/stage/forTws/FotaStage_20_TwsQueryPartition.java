/*
 * Queries where the agent and partner firmware partitions start and how long they are, and stores
 * these in the OTA manager. genRacePackets queues one command whose payload is a single zero byte,
 * stored under TAG. The response handler marks that packet Success on a zero status before it
 * checks the layout. A rejected layout is therefore reported only through mIsErrorOccurred and
 * mErrorCode.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

public class FotaStage_20_TwsQueryPartition extends FotaStage {

    public FotaStage_20_TwsQueryPartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsQueryPartition";
        mRaceId = 7188;

        mRaceRespType = 93;

        mFotaStageIndex = FotaStageEnum.TwsQueryPartition;


    }

    /**
     * 实现必要的方法
     * 用来生成race packets
     * 将packet加入 mCmdPacketQueue 队列中
     * 将 key=TAG, value=新生成的RaceCmd放入 mCmdPacketMap 中
     */
    @Override
    public void genRacePackets() {
        byte[] payload = {0};
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    /**
     * 实现必要的方法
     * 解析resp payload
     * 设定相对应的PacketStatusEnum
     * partition地址错误时, 设定error code
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceType, byte[] payload, byte status, int payloadLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        //Status: 0x00: success
        if (status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            // The response uses fixed offsets, so it must hold at least 26 bytes: byte 7, storage
            // type at 8, agent address 9-12, agent size 13-16, byte 17, partner address 18-21 and
            // partner size 22-25; bytes 7 and 17 are read but not used.
            byte _bag_status = payload[7];
            byte storage_type = payload[8];
            // The storage type is stored before the layout check, so it is kept even when the
            // addresses are rejected.
            mOtaMgr.setFotaStorageType(storage_type);
            gLogger.d(TAG, "agent storageType: " + storage_type);

            byte[] _agent_tmp_addr_byte = new byte[4];
            System.arraycopy(payload, 9, _agent_tmp_addr_byte, 0, 4);

            // Agent partition size
            byte[] _agent_partition_size_byte = new byte[4];
            System.arraycopy(payload, 13, _agent_partition_size_byte, 0, 4);

            byte reserved = payload[17];

            // Partner storage address 4 bytes
            byte[] _partner_tmp_addr_byte = new byte[4];
            System.arraycopy(payload, 18, _partner_tmp_addr_byte, 0, 4);

            // Partner partition size
            byte[] _partner_partition_size_byte = new byte[4];
            System.arraycopy(payload, 22, _partner_partition_size_byte, 0, 4);

            // Converter.bytesToInt32 sets the byte order used to turn each four-byte slice into an
            // int.
            int _agent_tmp_addr = Converter.bytesToInt32(_agent_tmp_addr_byte);
            int _agent_temp_size  = Converter.bytesToInt32(_agent_partition_size_byte);
            int _partner_tmp_addr = Converter.bytesToInt32(_partner_tmp_addr_byte);
            int _partner_temp_size = Converter.bytesToInt32(_partner_partition_size_byte);

            // Storage type 1 is accepted even with a zero agent address, and any storage type is
            // accepted with a nonzero agent address. Only a zero agent address with another type
            // is an error, and the partner values are never checked.
            if(storage_type == 1 || _agent_tmp_addr!=0){
                mOtaMgr.setFotaAgentPartitionStartAddress(_agent_tmp_addr);
                mOtaMgr.setFotaAgentPartitionLength(_agent_temp_size);

                // partner
                mOtaMgr.setFotaPartnerPartitionStartAddress(_partner_tmp_addr);
                mOtaMgr.setFotaPartnerPartitionLength(_partner_temp_size);
            }else{
                gLogger.e(TAG, FotaErrorEnum.WRONG_PARTITION_ADDR.name());
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.WRONG_PARTITION_ADDR;
            }
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }


    }

}
