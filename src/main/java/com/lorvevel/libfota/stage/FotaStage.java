/*
 * Runs one FOTA stage's commands against the host and decides when the stage is done. start resets
 * all per-run state, calls genRacePackets, then sends a window of up to gPrePollSize commands.
 * handleResp reads a reply's status and lets the subclass mark its command in
 * parsePayloadAndCheckCompeted; pollCmdQueue sends the next queued command, and prePoolCmdQueue
 * queues every unfinished one again, up to three retries. The static partition maps carry firmware
 * partitions from stage to stage, and gDelayPollTime and gPrePollSize hold for all stages.
 */
package com.lorvevel.libfota.stage;

import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota.LorvevelFotaListenerMgr;
import com.lorvevel.libfota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the FOTA stages. A stage builds its race commands in genRacePackets (queued in
 * mCmdPacketQueue and kept in mCmdPacketMap under the key its replies are matched by), sends the
 * first window of them when started, and marks each command from its reply in
 * parsePayloadAndCheckCompeted. It is complete when every command has a successful reply.
 */
public abstract class FotaStage implements ILorvevelFotaStage {
    /**
     * Locker key of FOTA commands in the host's tx scheduler; the manager unlocks it per stage.
     */
    protected static final String FOTA_LOCKER_KEY = "LorvevelFOTA";
    /**
     * 4K is both the partition size and the read buffer size.
     */
    protected static final int PARTITION_SIZE = 0x1000;
    /**
     * PARTITION_SIZE in Converter's 4-byte form, for payloads that carry a length.
     */
    protected static final byte[] BYTES_4K = Converter.intToByteArray(PARTITION_SIZE);
    private static final int RACE_READ_NVKEY = 0x0A00;
    /**
     * Once this many prePoolCmdQueue calls have run, isRetryUpToLimit returns true; start resets
     * the count.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Milliseconds pollCmdQueue sleeps on the calling thread before each send; 0 sends at once.
     */
    private static int gDelayPollTime = 0;
    /**
     * Commands sent per window by start and prePoolCmdQueue; values below 1 count as 1.
     */
    private static int gPrePollSize = 1;

    /**
     * The firmware split into 4K partitions at their flash addresses, keyed by address hex, in
     * address order; filled by the erase status stages, then compared, erased and written.
     */
    protected static LinkedHashMap<String, PARTITION_DATA> gSingleDeviceDiffPartitions = new LinkedHashMap<>();
    protected static LinkedHashMap<String, PARTITION_DATA> gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
    protected static LinkedHashMap<String, PARTITION_DATA> gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();

    /**
     * Also the map key the default parsePayloadAndCheckCompeted looks up.
     */
    protected String TAG = "FotaStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected LorvevelFotaListenerMgr gLorvevelFotaListenerMgr = LorvevelFotaListenerMgr.getInstance();
    protected LorvevelRaceOtaMgr mOtaMgr;

    /**
     * The race id and reply type that isExpectedResp matches; genReadNvKeyPacket sets both.
     */
    protected int mRaceId;
    protected int mRaceRespType = 0x5B;
    protected FotaStageEnum mFotaStageIndex = FotaStageEnum.Unknown;
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;

    /**
     * The queue holds commands still to send, in order; the map holds every command of the run,
     * sent or not, and completion and counts are judged on it.
     */
    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    protected Map<String, RacePacket> mCmdPacketMap = new ConcurrentHashMap<>();

    protected volatile boolean mIsRespSuccess = false;
    /**
     * The reply status handleResp read; parsePayloadAndCheckCompeted may replace it before the
     * success check.
     */
    protected volatile int mStatusCode = 0;
    protected volatile boolean mIsErrorOccurred = false;
    protected FotaErrorEnum mErrorCode = FotaErrorEnum.UNKNOWN;
    protected SKIP_TYPE mSkipType = SKIP_TYPE.None;

    /**
     * Once set, pollCmdQueue and prePoolCmdQueue send nothing until start clears it.
     */
    private volatile boolean mIsStopped = false;
    private int mRetryCount = 0;
    /**
     * Per skip type, the stages added by addStageForPartialSkip, in the order they were added.
     */
    private final EnumMap<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new EnumMap<>(SKIP_TYPE.class);

    public FotaStage(LorvevelRaceOtaMgr otaMgr) {
        mOtaMgr = otaMgr;
    }

    public static void setDelayPollTime(int delayPollTime) {
        gDelayPollTime = delayPollTime;
    }

    public static void setPrePollSize(int prePollSize) {
        gPrePollSize = prePollSize;
    }

    public static int getPrePollSize() {
        return gPrePollSize;
    }

    /**
     * Builds the stage's commands into mCmdPacketQueue and mCmdPacketMap.
     */
    public abstract void genRacePackets();

    /**
     * Marks the command a reply answers. packet is the whole reply, status its byte at offset 6.
     * By default a single command kept under TAG succeeds on status 0 and is sent again otherwise.
     */
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetLength) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket pkt = mCmdPacketMap.get(TAG);
        if (pkt != null) {
            // A failed status puts the command back to NotSend, so it counts neither as waiting
            // nor as done.
            pkt.setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
        }
    }

    /**
     * A stage started again (the manager queues some twice) begins afresh.
     */
    @Override
    public void start() {
        gLogger.d(TAG, "start");
        // Cleared before genRacePackets fills them again, so commands of an earlier run cannot
        // count toward this one.
        mCmdPacketQueue.clear();
        mCmdPacketMap.clear();
        mIsStopped = false;
        mIsRespSuccess = false;
        mIsErrorOccurred = false;
        mStatusCode = 0;
        mErrorCode = FotaErrorEnum.UNKNOWN;
        mSkipType = SKIP_TYPE.None;
        mRetryCount = 0;

        genRacePackets();
        pollWindow();
    }

    @Override
    public void stop() {
        mIsStopped = true;
        // The map is kept, so counts and isCompleted still show the run as it stood when stopped.
        mCmdPacketQueue.clear();
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        // Only id and type are compared; the payload is not looked at.
        return raceId == mRaceId && raceType == mRaceRespType;
    }

    /**
     * The reply counts as a success when its status is 0 or the stage sets mIsRespSuccess for a
     * reply without a status byte; a stage error counts too, so that the manager reports it at once
     * rather than sending again.
     */
    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        // A reply of 6 bytes or fewer has no status byte and reads as status 0, so e.g. a
        // header-only reply counts as success.
        byte status = (packet.length > 6) ? packet[6] : 0;
        // Reset before parsing, so whatever the subclass sets in mStatusCode or mIsErrorOccurred
        // decides the check below.
        mIsRespSuccess = false;
        mStatusCode = status;
        parsePayloadAndCheckCompeted(raceId, packet, status, packet.length);
        if (mStatusCode == 0 || mIsErrorOccurred) {
            mIsRespSuccess = true;
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public boolean isCompleted() {
        // An empty map counts as complete, so a stage with no commands finishes at once.
        for (RacePacket pkt : mCmdPacketMap.values()) {
            if (pkt.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FotaStageEnum getFotaStageIndex() {
        return mFotaStageIndex;
    }

    @Override
    public FotaErrorEnum getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMsg() {
        return FotaErrorMsg.findErrorMsg(mErrorCode);
    }

    @Override
    public int getCompletedTaskCount() {
        // Only Success counts; commands that are Sent or NotSend are left out.
        return countPackets(PacketStatusEnum.Success);
    }

    @Override
    public int getTotalTaskCount() {
        return mCmdPacketMap.size();
    }

    @Override
    public SKIP_TYPE getSkipType() {
        return mSkipType;
    }

    /**
     * Returns null when no stages were registered for skipType.
     */
    @Override
    public LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType) {
        return mStagesForSkip.get(skipType);
    }

    public void addStageForPartialSkip(SKIP_TYPE skipType, FotaStage stage) {
        LinkedList<FotaStage> stages = mStagesForSkip.get(skipType);
        // The list for a skip type is made on the first add.
        if (stages == null) {
            stages = new LinkedList<>();
            mStagesForSkip.put(skipType, stages);
        }
        stages.add(stage);
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public int getWaitingRespCount() {
        return countPackets(PacketStatusEnum.Sent);
    }

    /**
     * Sends the next queued command through the host's scheduler and restarts the reply timeout.
     */
    @Override
    public void pollCmdQueue() {
        if (mIsStopped) {
            return;
        }
        // poll takes the command off the queue; it stays in the map.
        RacePacket pkt = mCmdPacketQueue.poll();
        if (pkt == null) {
            return;
        }
        if (gDelayPollTime > 0) {
            SystemClock.sleep(gDelayPollTime);
        }
        // Marked Sent before the write, so getWaitingRespCount includes it from here on.
        pkt.setPacketStatusEnum(PacketStatusEnum.Sent);
        mOtaMgr.getHost().send(pkt.getRawFotaMode(), mTxSchedulePriority, FOTA_LOCKER_KEY);
        mOtaMgr.startRspTimer();
        // The long packet timer is started only in long packet mode, after the reply timer.
        if (mOtaMgr.isLongPacketMode()) {
            mOtaMgr.startLongPacketTimer();
        }
    }

    @Override
    public void prePoolCmdQueue() {
        if (mIsStopped) {
            return;
        }
        // Counted even if nothing is left to queue again.
        mRetryCount++;
        gLogger.d(TAG, "retry " + mRetryCount);
        for (RacePacket pkt : mCmdPacketMap.values()) {
            // Commands still Sent without a reply are queued again as well as NotSend ones; the
            // contains check keeps a command from being queued twice.
            if (pkt.getPacketStatusEnum() != PacketStatusEnum.Success && !mCmdPacketQueue.contains(pkt)) {
                pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
                mCmdPacketQueue.offer(pkt);
            }
        }
        pollWindow();
    }

    @Override
    public int getRespType() {
        return mRaceRespType;
    }

    @Override
    public boolean isRetryUpToLimit() {
        return mRetryCount >= MAX_RETRY_COUNT;
    }

    /**
     * A read of the NV key nvKeyId (2 bytes, little endian); its reply carries the key's data from
     * offset 7.
     */
    protected RacePacket genReadNvKeyPacket(byte[] nvKeyId) {
        // Overwrites the stage's id and reply type, so afterwards only NV key read replies pass
        // isExpectedResp.
        mRaceId = RACE_READ_NVKEY;
        mRaceRespType = 0x5B;
        return new RacePacket((byte) 0x5A, mRaceId, nvKeyId);
    }

    private void pollWindow() {
        // E.g. gPrePollSize 4 with 10 queued sends 4; 0 or less sends 1; the loop stops early when
        // the queue runs dry.
        for (int i = 0; i < Math.max(gPrePollSize, 1) && !mCmdPacketQueue.isEmpty(); i++) {
            pollCmdQueue();
        }
    }

    private int countPackets(PacketStatusEnum status) {
        int count = 0;
        for (RacePacket pkt : mCmdPacketMap.values()) {
            if (pkt.getPacketStatusEnum() == status) {
                count++;
            }
        }
        return count;
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[PARTITION_SIZE];
        int n;
        // read returns -1 at the end of the stream; with a 4K buffer it never returns 0.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * bin cut into 4K partitions from startAddress on; the last one keeps the remainder.
     */
    protected static LinkedHashMap<String, PARTITION_DATA> genPartitions(byte[] bin, int startAddress) {
        LinkedHashMap<String, PARTITION_DATA> partitions = new LinkedHashMap<>();
        // E.g. 0x2800 bytes from address A give partitions at A, A + 0x1000 and A + 0x2000, the
        // last holding 0x800 bytes.
        for (int offset = 0; offset < bin.length; offset += PARTITION_SIZE) {
            byte[] data = Arrays.copyOfRange(bin, offset, Math.min(offset + PARTITION_SIZE, bin.length));
            PARTITION_DATA pd = new PARTITION_DATA(startAddress + offset, data);
            // LinkedHashMap keeps insertion order, which here is ascending address order.
            partitions.put(Converter.byte2HexStr(pd.mAddr), pd);
        }
        return partitions;
    }

    /**
     * Erase status request of a flash range: storage type, role, 4-byte address, 4-byte length.
     * The reply holds from offset 17 a bitmap of the range's 4K blocks, bit 0 of byte 0 first, a
     * set bit for an erased block.
     */
    protected static byte[] genEraseStatusPayload(byte storageType, byte role, int address, int length) {
        // 1 + 1 + 4 + 4 = 10 bytes.
        byte[] payload = new byte[10];
        payload[0] = storageType;
        payload[1] = role;
        // Address and length use the byte order of Converter.intToByteArray.
        System.arraycopy(Converter.intToByteArray(address), 0, payload, 2, 4);
        System.arraycopy(Converter.intToByteArray(length), 0, payload, 6, 4);
        return payload;
    }

    protected static void markErased(Collection<PARTITION_DATA> partitions, byte[] reply) {
        int i = 0;
        for (PARTITION_DATA pd : partitions) {
            // The i-th partition in iteration order maps to byte 17 + i / 8, bit i % 8; e.g. i =
            // 10 reads bit 2 (mask 0x04) of byte 18.
            int index = 17 + i / 8;
            // Partitions past the end of a short reply are marked not erased.
            pd.mIsErased = index < reply.length && (reply[index] & (1 << (i % 8))) != 0;
            i++;
        }
    }

    protected static boolean isAllErased(Collection<PARTITION_DATA> partitions) {
        // An empty collection counts as all erased.
        for (PARTITION_DATA pd : partitions) {
            if (!pd.mIsErased) {
                return false;
            }
        }
        return true;
    }

    /**
     * One 4K partition of the firmware: its flash address, data and digest; mIsErased is what the
     * device reported, mIsDiff stays set until the device's digest shows it already holds the data.
     */
    public static class PARTITION_DATA {
        public byte[] mAddr;
        public byte[] mData;
        /**
         * Equal to PARTITION_SIZE except for a shorter last partition.
         */
        public int mDataLen;
        public byte[] mSHA256;
        public boolean mIsErased = false;
        public boolean mIsDiff = true;

        public PARTITION_DATA(int address, byte[] data) {
            mAddr = Converter.intToByteArray(address);
            mData = data;
            mDataLen = data.length;
            // The digest is taken once, over exactly this partition's bytes.
            mSHA256 = SHA256.calculate(data);
        }
    }
}
