/*
 * Works out which flash partitions still differ from the update data by asking the device for
 * SHA-256 digests of stored ranges and comparing them with digests known locally. genRacePackets
 * walks gSingleDeviceDiffPartitions in values() order and, for the agent role, queues at most two
 * hash requests: one for the last non-erased partition and one for the unbroken run of non-erased
 * partitions before it. parsePayloadAndCheckCompeted stores each reported digest under an
 * address-plus-role key and marks its packet. Once every packet is Success, isCompleted calls
 * getSkipType, which clears mIsDiff on matching partitions and chooses mSkipType.
 */
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FotaStage_13_ComparePartition extends FotaStage {

    /**
     * Digests reported by the device, keyed by role; the _1 maps cover the leading run of
     * partitions and the _2 maps cover the last non-erased partition.
     */
    private HashMap<Byte, byte[]> mRealSHA256_1;
    private HashMap<Byte, byte[]> mRealSHA256_2;
    /**
     * Digests the device should report: _1 is computed here over the concatenated partition data,
     * and _2 is copied from the partition's own mSHA256.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    private HashMap<Byte, byte[]> mTargetSHA256_2;

    /**
     * Address hex followed by role hex for each request; parsePayloadAndCheckCompeted rebuilds the
     * same string from a response to tell which range it answers.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    /**
     * Partitions whose data went into the range-1 digest; getSkipType clears their mIsDiff when
     * that range matches.
     */
    private HashMap<Byte, ArrayList<PARTITION_DATA>>mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA>mTargetSHA256_2_pd;
    /**
     * The list's final partition, erased or not, which getSkipType compares by address with the
     * range-2 partition to see whether erased partitions follow it.
     */
    private HashMap<Byte, PARTITION_DATA> mTheLastPd;
    /**
     * Holds an entry only when an erased partition cut range 1 short, and getSkipType checks for
     * the key, not its value.
     */
    private HashMap<Byte, Boolean> mTargetSHA256_1_hasGap;

    /**
     * Queue size after genRacePackets, used as the total in the "Comparing" progress text.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    public FotaStage_13_ComparePartition(LorvevelRaceOtaMgr otaMgr)
    {
        super(otaMgr);
        TAG = "13_ComparePartition";
        mRaceId = 0x0431;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.ComparePartitionV2Storage;
    }

    @Override
    public void genRacePackets()
    {
        // Every map is rebuilt on each call, so digests and keys from an earlier run are not mixed
        // into this comparison.
        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();
        mTargetSHA256_1_hasGap = new HashMap<>();

        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();

        byte[] empty = new byte[4096];
        Arrays.fill(empty, (byte)0xFF);

        try
        {

            // pds.get(0) throws on an empty map, and that lands in the catch below as EXCEPTION.
            ArrayList<PARTITION_DATA> pds = new ArrayList<>(gSingleDeviceDiffPartitions.values());

            // When the first partition is already erased nothing is queued, and getSkipType later
            // finds no range-2 digest and returns Erase_stages.
            boolean isAgentErased = pds.get(0).mIsErased;
            if(!isAgentErased)
            {
                //agent
                byte role = (byte)AgentPartnerEnum.AGENT.ordinal();
                generateCmd(role, pds);
            }
        }
        catch (Exception e)
        {
            // Returning here leaves mInitialQueuedSize and mResonseCounter as they were.
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(
                    mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }

        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> pds)
    {

        // Backward scan for the last non-erased partition; it stays -1 when every partition is
        // erased.
        int lastNoneEmptyIndex = -1;
        int pdsSize = pds.size();
        // Recorded before the scan, so it can be an erased partition.
        mTheLastPd.put(role, pds.get(pdsSize-1));
        for(int i = pdsSize-1 ; i >= 0 ; i--)
        {
            PARTITION_DATA pd = pds.get(i);
            if(!pd.mIsErased )
            {
                lastNoneEmptyIndex = i;
                break;
            }
        }

        if(lastNoneEmptyIndex >= 0)
        {
            PARTITION_DATA pd = pds.get(lastNoneEmptyIndex);
            mTargetSHA256_2_pd.put(role, pd);
            byte[] addr = pd.mAddr;
            String addrStr = Converter.byte2HexStr(addr);
            // Key example: address bytes 00 01 00 00 and role 00 give the hex of the address with
            // the role's hex appended, matching what a response rebuilds.
            String mapKey = addrStr + Converter.byte2HexStr(role);
            mTargetSHA256_2_mapKey.put(role, mapKey);

            mTargetSHA256_2.put(role, pd.mSHA256);

            //tx cmd
            byte[] byteLen = Converter.intToByteArray(pd.mDataLen);
            gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
            gLogger.d(TAG, "target sha256_2_addr: " + Converter.byte2HexStr(addr));
            gLogger.d(TAG, "target sha256_2_byteLen: " + Converter.byte2HexStr(byteLen));
            gLogger.d(TAG, "target targetSHA256_2: " + Converter.byte2HexStr(pd.mSHA256));

            RaceCmdGetStoragePartitionSHA256 cmd =
                    new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), addr, byteLen);
            mCmdPacketQueue.offer(cmd);
            // This map entry, not the queue, is what isCompleted checks for Success.
            mCmdPacketMap.put(mTargetSHA256_2_mapKey.get(role), cmd);

        }

        // Greater than zero means partitions precede the last non-erased one; with only index 0
        // non-erased there is no range 1 and getSkipType takes its single-partition branch.
        if(lastNoneEmptyIndex > 0)
        {
            ArrayList<PARTITION_DATA> partitionDatas = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, partitionDatas);

            int firstPartitionLen = 0;
            byte[] bytesTobeSha256 = new byte[0];
            // Example: with partitions 0, 1 and 3 non-erased and 2 erased, lastNoneEmptyIndex is
            // 3, the loop adds 0 and 1, stops at 2 and sets the gap flag, which later keeps
            // getSkipType at None for this role.
            for(int i = 0 ; i < lastNoneEmptyIndex ; i++ )
            {
                PARTITION_DATA pd = pds.get(i);
                if(pd.mIsErased )
                {
                    mTargetSHA256_1_hasGap.put(role, true);
                    break;
                }

                partitionDatas.add(pd);
                // The device hashes firstPartitionLen bytes from the first partition's address, so
                // this digest lines up with it only when these partitions lie back to back in list
                // order.
                bytesTobeSha256 = ContentConcatenater.concatenateByteArrays(bytesTobeSha256, pd.mData);
            }
            mTargetSHA256_1.put(role, SHA256.calculate(bytesTobeSha256));

            PARTITION_DATA rootPd = pds.get(0);

            byte[] addr = rootPd.mAddr;
            String addrStr = Converter.byte2HexStr(addr);
            String mapKey = addrStr + Converter.byte2HexStr(role);
            mTargetSHA256_1_mapKey.put(role, mapKey);


            firstPartitionLen = 0;
            for(PARTITION_DATA pd : mTargetSHA256_1_pds.get(role))
            {
                firstPartitionLen += pd.mDataLen;
            }

            // A zero total, for instance when partition 0 is erased and the list is empty, stores
            // two empty digests that compare equal and queues no request.
            if(firstPartitionLen == 0)
            {
                mTargetSHA256_1.put(role, new byte[0]);
                mRealSHA256_1.put(role, new byte[0]);
                return;
            }
            byte[] byteLen = Converter.intToByteArray(firstPartitionLen);
            RaceCmdGetStoragePartitionSHA256 cmd =
                    new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), addr, byteLen);
            mCmdPacketQueue.offer(cmd);
            mCmdPacketMap.put(mTargetSHA256_1_mapKey.get(role), cmd);

            gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
            gLogger.d(TAG, "target sha256_1_addr: " + Converter.byte2HexStr(addr));
            gLogger.d(TAG, "target sha256_1_byteLen: " + Converter.byte2HexStr(byteLen));
            gLogger.d(TAG, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
        }
    }

    /**
     * Called once per response; the digest is stored before returnStatus is looked at, and only
     * the packet status depends on it.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int packetIdx, byte[] payload,
                                             byte returnStatus, int resonseCounter)
    {
        gLogger.d(TAG, "resp status: "+returnStatus);
        mResonseCounter ++;
        String updating = String.format("Comparing: %d / %d",
                mResonseCounter, mInitialQueuedSize);
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(updating);

        // Response layout: byte 7 storage type, byte 8 role, bytes 9-12 address, bytes 13-16
        // length, bytes 17-48 the digest.
        byte storageType = payload[7];
        byte role = payload[8];
        byte[] partitionAddress = new byte[4];
        System.arraycopy(payload, 9, partitionAddress, 0, partitionAddress.length);

        byte[] partitionLength = new byte[4];
        System.arraycopy(payload, 13, partitionLength, 0, partitionLength.length);

        byte sha256[] = new byte[32];
        System.arraycopy(payload, 17, sha256, 0, sha256.length);

        //get mapping
        gLogger.d(TAG, "resp storageType "+ Converter.byte2HexStr(storageType));
        gLogger.d(TAG, "resp role: "+ Converter.byte2HexStr(role));
        gLogger.d(TAG, "resp partitionAddress: "+ Converter.byte2HexStr(partitionAddress));
        gLogger.d(TAG, "resp partitionLength: "+ Converter.byte2HexStr(partitionLength));
        gLogger.d(TAG, "resp sha256: "+ Converter.byte2HexStr(sha256));


        String addrStr = Converter.byte2HexStr(partitionAddress);
        String mapKey = addrStr + Converter.byte2HexStr(role);
        // A key matching neither range leaves both digest maps unchanged.
        if(mapKey.equals(mTargetSHA256_1_mapKey.get(role)))
        {
            mRealSHA256_1.put(role, sha256);
        }
        else if(mapKey.equals(mTargetSHA256_2_mapKey.get(role)))
        {
            mRealSHA256_2.put(role, sha256);
        }

        RacePacket cmd = mCmdPacketMap.get(mapKey);
        if(cmd != null)
        {
            // Any nonzero status marks the packet NotSend, so isCompleted keeps returning false
            // until a successful response arrives.
            if(returnStatus == 0)
            {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            }
            else
            {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }

    /**
     * Returns false while any request is unanswered; on the first true it also sets mSkipType from
     * the agent's skip type.
     */
    @Override
    public boolean isCompleted()
    {
        //check all
        boolean isCmdAllSetSuccess = true;

        // An empty map passes this loop, so a run with nothing queued completes at once.
        for(RacePacket cmd : mCmdPacketMap.values())
        {
            if(cmd.getPacketStatusEnum() != PacketStatusEnum.Success)
            {
                isCmdAllSetSuccess = false;
                RaceCmdGetStoragePartitionSHA256 cmdStage13 = (RaceCmdGetStoragePartitionSHA256)cmd;
                String addr13 = "addr is not resp yet: addr = " +
                        Converter.byte2HexStr(cmdStage13.getAddr()) +
                        ", role = " +
                        Converter.byte2HexStr(cmdStage13.getRole());
                gLogger.d(TAG, addr13);
                break;
            }
        }

        if(isCmdAllSetSuccess)
        {
            SKIP_TYPE agent_skip_type = getSkipType((byte)AgentPartnerEnum.AGENT.ordinal());
            {
                // With the partner fixed at All_stages, agent All_stages gives All_stages, agent
                // Erase_stages gives Erase_stages, and None leaves mSkipType as it was.
                SKIP_TYPE partner_skip_type = SKIP_TYPE.All_stages;
                if(agent_skip_type == SKIP_TYPE.All_stages)
                {
                    if(partner_skip_type == SKIP_TYPE.All_stages ||
                            partner_skip_type == SKIP_TYPE.Erase_stages)
                    {
                        mSkipType = SKIP_TYPE.All_stages;
                    }
                    else
                    {
                        mSkipType = SKIP_TYPE.Program_stages;
                    }
                }
                else if(agent_skip_type == SKIP_TYPE.Erase_stages)
                {
                    if(partner_skip_type == SKIP_TYPE.All_stages ||
                            partner_skip_type == SKIP_TYPE.Erase_stages)
                    {
                        mSkipType = SKIP_TYPE.Erase_stages;
                    }
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Compares expected and reported digests for one role, clears mIsDiff on matching partitions,
     * and returns None, Erase_stages or All_stages.
     */
    SKIP_TYPE getSkipType(Byte role)
    {
        SKIP_TYPE skipType = SKIP_TYPE.None;
        if(mTargetSHA256_2.containsKey(role))
        {
            gLogger.d(TAG, "role: " + Converter.byte2HexStr(role));
            gLogger.d(TAG, "mTargetSHA256_2: " + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
            gLogger.d(TAG, "mRealSHA256_2: " + Converter.byte2HexStr(mRealSHA256_2.get(role)));
            // Only clears mIsDiff; it is never set back to true here.
            if(Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role)))
            {
                PARTITION_DATA pd = mTargetSHA256_2_pd.get(role);
                pd.mIsDiff = false;
            }

            // Only one range was requested, so Erase_stages depends only on the last non-erased
            // partition no longer being marked as differing.
            if(!mTargetSHA256_1.containsKey(role))
            {
                //only have last-second partition, use different logic
                if(!mTargetSHA256_2_pd.get(role).mIsDiff)
                {
                    skipType = SKIP_TYPE.Erase_stages;
                }
            }
            else
            {
                gLogger.d(TAG, "mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                gLogger.d(TAG, "mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));
                // The zero-length case stored two empty arrays, so it always matches here.
                if(Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role)))
                {
                    for(PARTITION_DATA pd : mTargetSHA256_1_pds.get(role))
                    {
                        pd.mIsDiff = false;
                    }

                    if(!mTargetSHA256_2_pd.get(role).mIsDiff && !mTargetSHA256_1_hasGap.containsKey(role))
                    {
                        // Equal addresses mean no erased partitions trail the last non-erased one,
                        // so every partition matches and All_stages is returned; otherwise
                        // Erase_stages.
                        if(Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(role).mAddr))
                        {
                            skipType = SKIP_TYPE.All_stages;
                        }
                        else
                        {
                            skipType = SKIP_TYPE.Erase_stages;
                        }
                    }
                }
            }
        }
        else
        {
            // No non-erased partition was found for this role.
            skipType = SKIP_TYPE.Erase_stages;
        }

        return skipType;
    }

    /**
     * Request packet for the device's SHA-256 of one stored range; it keeps role and address so
     * isCompleted can log what is still pending.
     */
    class RaceCmdGetStoragePartitionSHA256 extends RacePacket
    {
        private byte[] mPartitionAddr = new byte[4];
        private byte[] mPartitionLength = new byte[4];
        private byte mRole;
        private byte mStorageType;


        public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] addr, byte[] byteLen)
        {
            super((byte) 0x5A, FotaStage_13_ComparePartition.this.mRaceId, null);
            mPartitionAddr = addr;
            mPartitionLength = byteLen;

            mRole = role;
            mStorageType = storageType;
            // Payload layout: storage type, role, 4 address bytes, 4 length bytes; addr and
            // byteLen must each hold at least 4 bytes or arraycopy throws.
            byte[] cmdPayload = new byte[10];
            cmdPayload[0] = storageType;
            cmdPayload[1] = role;
            System.arraycopy(addr, 0 , cmdPayload, 2, 4);
            System.arraycopy(mPartitionLength, 0 , cmdPayload, 6, 4);

            super.setPayload(cmdPayload);
            // Stored through RacePacket so getAddr can report it in isCompleted.
            setAddr(addr);
        }

        public byte getRole()
        {
            return mRole;
        }

        public byte getStorageType()
        {
            return mStorageType;
        }

    }
}
