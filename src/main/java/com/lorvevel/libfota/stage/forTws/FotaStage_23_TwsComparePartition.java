/*
 * Checks, for the agent and the partner, whether storage already holds matching partition data, so
 * that later FOTA stages can be skipped. genRacePackets picks each role's partition list, and
 * generateCmd queues up to two storage SHA-256 queries per role: one for the last non-erased
 * partition and one for the run of partitions before it. It also stores the locally computed
 * expected hashes by role. parsePayloadAndCheckCompeted records each reported hash under an
 * address-plus-role key and marks the matching command. Once every command has succeeded,
 * isCompleted asks getSkipType about each role, which clears mIsDiff on matching partitions, and
 * folds both answers into mSkipType.
 */
package com.lorvevel.libfota.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class FotaStage_23_TwsComparePartition extends FotaStage {
    /**
     * Per-role lookup keys: hex of the queried address followed by hex of the role byte; responses
     * rebuild the same format to find which query they answer.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    /**
     * Partitions covered by the first, combined query per role, while mTargetSHA256_2_pd holds the
     * single last non-erased partition per role.
     */
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * Final element of each role's list, erased or not, used to tell whether the second query's
     * partition ends the list.
     */
    private HashMap<Byte, PARTITION_DATA> mTheLastPd;
    /**
     * Set only for a role whose leading run stopped at an erased partition; its presence alone
     * blocks a full skip.
     */
    private HashMap<Byte, Boolean> mTargetSHA256_1_hasGap;

    /**
     * Expected hashes computed locally versus hashes reported by the device, all keyed by role
     * byte.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    private HashMap<Byte, byte[]> mTargetSHA256_2;
    private HashMap<Byte, byte[]> mRealSHA256_1;
    private HashMap<Byte, byte[]> mRealSHA256_2;

    /**
     * Feed only the "Comparing: n / total" progress text.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_23_TwsComparePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "23_TwsComparePartition";
        mRaceId = 0x431;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsComparePartitionV2Storage;
    }


    @Override
    public void genRacePackets() {
        // All maps are rebuilt on every call, so results from an earlier run cannot reach
        // getSkipType.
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

        byte[] test = new byte[4 * 1024];
        Arrays.fill(test, (byte) 0xFF);

        try {
            ArrayList<PARTITION_DATA> agentPartitions, partnerPartitions;
            // Lists are taken from the right or left diff map according to which side is the
            // agent, so role AGENT is always paired with the agent's partitions.
            if (mOtaMgr.checkAgentIsRight()) {
                agentPartitions = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
                partnerPartitions = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
            } else {
                agentPartitions = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
                partnerPartitions = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
            }

            // A role whose first partition is already erased gets no queries; getSkipType then
            // finds no second target and returns Erase_stages for it. An empty list makes get(0)
            // throw into the catch below.
            if (!(agentPartitions.get(0).mIsErased)) {
                generateCmd((byte) AgentPartnerEnum.AGENT.ordinal(), agentPartitions);

            }

            if (!(partnerPartitions.get(0).mIsErased)) {
                generateCmd((byte) AgentPartnerEnum.PARTNER.ordinal(), partnerPartitions);

            }

        } catch (Exception e) {
            // On failure the stage reports EXCEPTION and returns before the queue size is
            // recorded.
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }

        // Counts the queries from both roles, at most two per role.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Queues the hash queries for one role. Example: partitions [A, B, C, D] with only D erased
     * give i = 2, a second query on C alone, and a first query starting at A covering A and B.
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> arrayList) {
        int listSize = arrayList.size();
        mTheLastPd.put(role, arrayList.get(listSize - 1));

        // Scans backward for the last non-erased partition; i ends at -1 when every partition is
        // erased.
        int i = -1;
        for (i = listSize - 1; i >= 0; i--) {
            if (!arrayList.get(i).mIsErased) {
                break;
            }
        }

        // The last non-erased partition is hashed on its own, over mDataLen bytes from its
        // address.
        if(i >= 0) {
            PARTITION_DATA sha256_2_pd = arrayList.get(i);
            mTargetSHA256_2_pd.put(role, sha256_2_pd);

            byte[] sha256_2_addr = sha256_2_pd.mAddr;
            String mapKey = Converter.byte2HexStr(sha256_2_addr);
            mTargetSHA256_2_mapKey.put(role, mapKey + Converter.byte2HexStr(role));

            mTargetSHA256_2.put(role, sha256_2_pd.mSHA256);

            // The length goes to the command as the four bytes produced by intToByteArray.
            byte[] sha256_2_byteLen = Converter.intToByteArray(sha256_2_pd.mDataLen);

            gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
            gLogger.d(TAG, "target sha256_2_addr: " + Converter.byte2HexStr(sha256_2_addr));
            gLogger.d(TAG, "target sha256_2_byteLen: " + Converter.byte2HexStr(sha256_2_byteLen));
            gLogger.d(TAG, "target targetSHA256_2: " + Converter.byte2HexStr(sha256_2_pd.mSHA256));

            //CMD 1: addr2's SHA256
            RaceCmdGetStoragePartitionSHA256 cmd_2 = new RaceCmdGetStoragePartitionSHA256(
                    role,
                    mOtaMgr.getFotaStorageType(),
                    sha256_2_addr,
                    sha256_2_byteLen);
            mCmdPacketQueue.offer(cmd_2);
            // Registered under the address-plus-role key so that its response can be matched back
            // to this command.
            mCmdPacketMap.put(mTargetSHA256_2_mapKey.get(role), cmd_2);

        }

        // A first, combined range exists only when partitions precede the one queried above.
        if(i > 0) {
            byte[] sha256_1_addr;
            byte[] sha256_1_byteLen;
            int addr1_len = 0;

            ArrayList<PARTITION_DATA> diffParList = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, diffParList);

            PARTITION_DATA pd;
            byte[] targetData = new byte[0];
            // Collects partitions from index 0 up to i, stopping at the first erased one and
            // flagging a gap; the expected hash covers the concatenated mData of the partitions
            // collected.
            for (int j = 0; j < i; j++) {
                pd = arrayList.get(j);

                if (pd.mIsErased) {
                    mTargetSHA256_1_hasGap.put(role, true);
                    break;
                }

                diffParList.add(pd);
                targetData = ContentConcatenater.concatenateByteArrays(targetData, pd.mData);
            }

            mTargetSHA256_1.put(role, SHA256.calculate(targetData));

            // The range always starts at the list's first partition, even when the loop stopped
            // early.
            pd = arrayList.get(0);
            sha256_1_addr = pd.mAddr;
            String mapKey = Converter.byte2HexStr(sha256_1_addr);
            mTargetSHA256_1_mapKey.put(role, mapKey + Converter.byte2HexStr(role));

            //CMD 2: add1's SHA256
            for (PARTITION_DATA p: mTargetSHA256_1_pds.get(role)) {
                // The queried length is the sum of the collected mDataLen values, e.g. two
                // partitions of 0x1000 bytes give 0x2000.
                addr1_len += p.mDataLen;
            }

            //if not image at diff addr1, then got to erase
            if (addr1_len == 0) {
                mTargetSHA256_1.put(role, new byte[0]);
                mRealSHA256_1.put(role, new byte[0]);
            } else {
                sha256_1_byteLen = Converter.intToByteArray(addr1_len);

                RaceCmdGetStoragePartitionSHA256 cmd_1 = new RaceCmdGetStoragePartitionSHA256(
                        role,
                        mOtaMgr.getFotaStorageType(),
                        sha256_1_addr,
                        sha256_1_byteLen);
                mCmdPacketQueue.offer(cmd_1);
                mCmdPacketMap.put(mTargetSHA256_1_mapKey.get(role), cmd_1);

                gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
                gLogger.d(TAG, "target sha256_1_addr: " + Converter.byte2HexStr(sha256_1_addr));
                gLogger.d(TAG, "target sha256_1_byteLen: " + Converter.byte2HexStr(sha256_1_byteLen));
                gLogger.d(TAG, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
            }

        }
    }

    @Override
    public void parsePayloadAndCheckCompeted (int cmdId, byte[] packet, byte packetIndex, int dataLength) {
        gLogger.d(TAG, "resp status: " + packetIndex);
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));

        byte[] storageTypeArr = new byte[1];
        System.arraycopy (packet, 7, storageTypeArr, 0, 1);
        byte storageType = storageTypeArr[0];

        byte role = packet[8];

        byte[] addr = new byte[4];
        System.arraycopy (packet, 9, addr, 0, 4);

        byte[] byteLen = new byte[4];
        System.arraycopy (packet, 13, byteLen, 0, 4);

        byte[] sha256 = new byte[32];
        System.arraycopy (packet, 17, sha256, 0, 32);

        gLogger.d(TAG, "resp storageType " + Converter.byte2HexStr(storageType));
        gLogger.d(TAG, "resp role: " + Converter.byte2HexStr(role));
        gLogger.d(TAG, "resp partitionAddress: " + Converter.byte2HexStr(addr));
        gLogger.d(TAG, "resp partitionLength: " + Converter.byte2HexStr(byteLen));
        gLogger.d(TAG, "resp sha256: " + Converter.byte2HexStr(sha256));

        // Rebuilds the key used in generateCmd to tell whether this hash answers the first or the
        // second query; a key matching neither is ignored.
        String mapKey = Converter.byte2HexStr(addr) + Converter.byte2HexStr(role);
        if (mapKey.equals(mTargetSHA256_1_mapKey.get(role))) {
            mRealSHA256_1.put(role, sha256);
        } else if (mapKey.equals(mTargetSHA256_2_mapKey.get(role))) {
            mRealSHA256_2.put(role, sha256);
        }

        RacePacket cmd = mCmdPacketMap.get(mapKey);
        if(cmd != null) {
            // A non-zero status marks the command NotSend instead of Success, so isCompleted keeps
            // returning false for it.
            if(packetIndex == 0) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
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
                String strAddr = Converter.byte2HexStr(((RaceCmdGetStoragePartitionSHA256) race).getAddr());
                String strRole = Converter.byte2HexStr(((RaceCmdGetStoragePartitionSHA256) race).getRole());

                String sh = "addr is not resp yet: addr = " + strAddr + ", role = " +strRole;
                gLogger.d(TAG, sh);
                return false;
            }
        }

        // Example: agent Erase_stages with partner All_stages gives Erase_stages, and agent None
        // with partner Erase_stages gives Client_Erase_stages. Any partner result other than
        // All_stages or Erase_stages leaves the default.
        ILorvevelFotaStage.SKIP_TYPE  agent = getSkipType(Byte.valueOf((byte) (AgentPartnerEnum.AGENT.ordinal())));
        ILorvevelFotaStage.SKIP_TYPE partner = getSkipType(Byte.valueOf((byte) (AgentPartnerEnum.PARTNER.ordinal())));

        // Default when neither role can skip everything. All stages are skipped only when both
        // agent and partner report All_stages.
        mSkipType = ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages;
        if (agent == ILorvevelFotaStage.SKIP_TYPE.All_stages && partner == ILorvevelFotaStage.SKIP_TYPE.All_stages) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.All_stages;

        } else if (partner == ILorvevelFotaStage.SKIP_TYPE.All_stages || partner == ILorvevelFotaStage.SKIP_TYPE.Erase_stages) {

            if (agent == ILorvevelFotaStage.SKIP_TYPE.Erase_stages) {
                mSkipType = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
            } else {
                mSkipType = ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages;
            }
        }

        return true;
    }

    /**
     * Decides how much of the update one role can skip, and clears mIsDiff on partitions whose
     * hashes match. A role with no second target, because nothing was queried for it, gets
     * Erase_stages.
     */
    ILorvevelFotaStage.SKIP_TYPE getSkipType(Byte role) {
        ILorvevelFotaStage.SKIP_TYPE result = ILorvevelFotaStage.SKIP_TYPE.None;

        if (mTargetSHA256_2.containsKey(role)) {

            gLogger.d(TAG, "mTargetSHA256_2_" + role + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
            gLogger.d(TAG, "mRealSHA256_2" + role + Converter.byte2HexStr(mRealSHA256_2.get(role)));

            // A hash that was never recorded is null here, which does not equal the target, so the
            // partition stays marked different.
            if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
                mTargetSHA256_2_pd.get(role).mIsDiff = false;
            }

            // With only the list's first partition non-erased (i == 0), the result is Erase_stages
            // if it matches and None otherwise.
            if (!mTargetSHA256_1.containsKey(role)) {
                if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                    result = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
                }

            } else {
                gLogger.d(TAG, "mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                gLogger.d(TAG, "mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));

                // When the leading range matches, every partition in it is marked unchanged, even
                // if a gap later blocks the skip.
                if (Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {
                    for (PARTITION_DATA p: mTargetSHA256_1_pds.get(role)) {
                        p.mIsDiff = false;
                    }

                    //to chk that the last partition should be update or not?
                    if (!mTargetSHA256_2_pd.get(role).mIsDiff && !mTargetSHA256_1_hasGap.containsKey(role)) {
                        if (Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(role).mAddr)) {
                            //everything already matches, skip all stages
                            result = ILorvevelFotaStage.SKIP_TYPE.All_stages;
                        } else {
                            result = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
                        }
                    }
                }
            }

        } else {
            result = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        }

        return result;
    }
}
