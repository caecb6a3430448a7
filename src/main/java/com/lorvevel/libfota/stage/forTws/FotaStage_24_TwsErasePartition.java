/*
 * Builds and tracks combined erase commands that clear changed partitions on the agent and the
 * partner in one request each. genRacePackets walks both roles' diff partitions in parallel, pairs
 * the next changed, non-erased partition of each side into one RaceCmdTwsStoragePartitionErase,
 * and keys it by the two addresses. parsePayloadAndCheckCompeted reads both addresses back from
 * each response to mark its command, and isCompleted reports done once every command has
 * succeeded. The static counters are reset when an instance is built and updated by
 * genRacePackets.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.util.Collection;
import java.util.Iterator;

public class FotaStage_24_TwsErasePartition extends FotaStage {
    /**
     * gTotalEraseCmdCount counts pairing rounds, including a final round that finds nothing, while
     * gRealEraseCmdCount counts only the commands actually queued.
     */
    public static int gTotalEraseCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_24_TwsErasePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "24_TwsErasePartition";
        mRaceId = 0x432;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsDiffFlashPartitionEraseStorage;
        mTxSchedulePriority = TxSchedulePriority.Low;

        gTotalEraseCmdCount = 0;
        gRealEraseCmdCount = 0;
    }

    @Override
    public void genRacePackets() {
        Collection<PARTITION_DATA> colRight = gTwsRightDeviceDiffPartitions.values();
        Collection<PARTITION_DATA> colLeft = gTwsLeftDeviceDiffPartitions.values();
        Iterator<PARTITION_DATA> iterAgent = mOtaMgr.checkAgentIsRight() ? colRight.iterator() : colLeft.iterator();
        Iterator<PARTITION_DATA> iterPartner = mOtaMgr.checkAgentIsRight() ? colLeft.iterator() : colRight.iterator();

        byte[] agentLength = null;
        byte[] agentFlashAddr = {0x00, 0x00, 0x00, 0x00};
        byte[] clientLength = null;
        byte[] clientFlashAddr = {0x00, 0x00, 0x00, 0x00};

        byte[] zeroLen = {0x00, 0x00, 0x00, 0x00};

        // Each round advances each iterator to its next partition that is mIsDiff and not
        // mIsErased; the inner loops consume items, so the outer loop ends once both lists are
        // used up.
        while (iterAgent.hasNext() || iterPartner.hasNext()) {
            // Reset each round, so a side with nothing left is sent a zero address.
            agentFlashAddr = new byte[] {0x00, 0x00, 0x00, 0x00};
            clientFlashAddr = new byte[] {0x00, 0x00, 0x00, 0x00};
            agentLength = null;
            clientLength = null;

            PARTITION_DATA agent = null, clinet = null;

            while(iterAgent.hasNext()) {
                agent = iterAgent.next();

                // Each selected partition is erased as one BYTES_4K block starting at its address.
                if (agent.mIsDiff && !agent.mIsErased) {
                    agentFlashAddr = agent.mAddr;
                    agentLength = BYTES_4K;
                    break;
                }
            }

            while(iterPartner.hasNext()) {
                clinet = iterPartner.next();

                if (clinet.mIsDiff && !clinet.mIsErased) {
                    clientFlashAddr = clinet.mAddr;
                    clientLength = BYTES_4K;
                    break;
                }
            }

            gTotalEraseCmdCount++;

            // A side with no partition this round gets a zero length, and a round with none on
            // either side queues nothing. Example: agent changes A1 and A2 with partner change P1
            // give commands (A1, P1) and then (A2, zero).
            if(agentLength != null || clientLength != null) {
                if (agentLength == null) {
                    agentLength = zeroLen;
                }

                if (clientLength == null) {
                    clientLength = zeroLen;
                }

                RaceCmdTwsStoragePartitionErase cmd = new RaceCmdTwsStoragePartitionErase(
                        mOtaMgr.getFotaStorageType(), agentLength, agentFlashAddr,
                        mOtaMgr.getFotaStorageType(), clientLength, clientFlashAddr);

                mCmdPacketQueue.offer(cmd);
                // Key is agent address hex followed by client address hex, matching what the
                // response parser rebuilds.
                mCmdPacketMap.put(Converter.byte2HexStr(agentFlashAddr) + Converter.byte2HexStr(clientFlashAddr), cmd);

                gRealEraseCmdCount++;
            }
        }

        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public void parsePayloadAndCheckCompeted (int cmdId, byte[] packet, byte packetIndex, int dataLength) {
        gLogger.d(TAG, "resp status: " + packetIndex);
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));

        byte[] agentFlashAddr = new byte[] {0x00, 0x00, 0x00, 0x00};
        byte[] clientFlashAddr = new byte[] {0x00, 0x00, 0x00, 0x00};

        System.arraycopy(packet, 12, agentFlashAddr, 0, 4);
        System.arraycopy(packet, 21, clientFlashAddr, 0, 4);

        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(agentFlashAddr) + Converter.byte2HexStr(clientFlashAddr));
        if(cmd != null) {
            if(packetIndex == 0) {
                gLogger.d(TAG, "cmd.setIsRespStatusSuccess()");
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                gLogger.d(TAG, "cmd status = " + Converter.byte2HexStr(packetIndex));
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }

    @Override
    public boolean isCompleted () {
        Iterator<RacePacket> iter = mCmdPacketMap.values().iterator();

        while(iter.hasNext()) {
            RacePacket race = iter.next();
            if(race.getPacketStatusEnum() != PacketStatusEnum.Success) {
                String strAgentAddr = Converter.byte2HexStr(race.getAddr());
                String strClientAddr = Converter.byte2HexStr(race.getClientAddr());

                String sh = "addr is not resp yet: agent addr = " + strAgentAddr + ", client addr = " + strClientAddr;
                gLogger.d(TAG, sh);
                return false;
            }
        }
        return true;
    }

    /**
     * Payload of 18 bytes: agent storage type at 0, length at 1 to 4 and address at 5 to 8, then
     * the client's storage type at 9, length at 10 to 13 and address at 14 to 17.
     */
    class RaceCmdTwsStoragePartitionErase extends RacePacket {
        private byte mAgentStorageType;
        private byte[] mAgentLength = new byte[4];
        private byte[] mAgentFlashAddr = new byte[4];

        private byte mClientStorageType;
        private byte[] mClientLength = new byte[4];
        private byte[] mClientFlashAddr = new byte[4];

        public RaceCmdTwsStoragePartitionErase(
                byte agentStorageType, byte[] agentLength, byte[] agentFlashAddr,
                byte clientStorageType,  byte[] clientLength, byte[] clientFlashAddr) {
            super((byte) 90, FotaStage_24_TwsErasePartition.this.mRaceId);
            mAgentStorageType = agentStorageType;
            mAgentLength = agentLength;
            mAgentFlashAddr = agentFlashAddr;

            mClientStorageType = clientStorageType;
            mClientLength = clientLength;
            mClientFlashAddr = clientFlashAddr;

            byte[] sendByteArray = new byte[18];
            sendByteArray[0] = agentStorageType;
            System.arraycopy (mAgentLength, 0, sendByteArray, 1, 4);
            System.arraycopy (mAgentFlashAddr, 0, sendByteArray, 1+4, 4);

            sendByteArray[9] = mClientStorageType;
            System.arraycopy (mClientLength, 0, sendByteArray, 10, 4);
            System.arraycopy (mClientFlashAddr, 0, sendByteArray, 14, 4);


            super.setPayload(sendByteArray);
            // Both addresses are also stored on the base packet so that isCompleted can log them.
            super.setAddr (mAgentFlashAddr);
            super.setClientAddr(mClientFlashAddr);
        }
    }
}
