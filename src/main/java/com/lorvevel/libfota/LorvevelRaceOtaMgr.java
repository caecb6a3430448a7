/*
 * Runs a firmware update of one device, or of an agent and partner pair, over a linked host by
 * running a queue of stage objects one at a time. The public query, start, commit, role-switch and
 * cancel methods fill mStagesQueue, and most of them then call startPollStagetQueue, which polls
 * and starts the first stage. The host data listener then passes each matching packet to
 * mCurrentStage and, when that stage completes, polls and starts the next one. So the queue,
 * mCurrentStage, the stage counters and mIsBusy are shared by the caller's thread, host callbacks
 * and timer threads. Missing responses are caught either by a java.util.Timer running RetryTask
 * or, in long-packet mode, by a LongPacketTimer thread, and both lead to retryAction. Progress,
 * queried states, suggested actions and errors go to the app through the listener manager
 * singleton.
 */
package com.lorvevel.libfota;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.model.FotaDualSettings;
import com.lorvevel.libfota.model.FotaSingleSettings;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota.stage.common.FotaStage_00_Cancel;
import com.lorvevel.libfota.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota.stage.common.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota.stage.common.FotaStage_00_GetModelName;
import com.lorvevel.libfota.stage.common.FotaStage_00_Start;
import com.lorvevel.libfota.stage.common.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota.stage.common.FotaStage_00_WriteState;
import com.lorvevel.libfota.stage.forSingle.FotaStage_10_InquiryFota;
import com.lorvevel.libfota.stage.forSingle.FotaStage_10_QueryState;
import com.lorvevel.libfota.stage.forSingle.FotaStage_11_StartTranscation;
import com.lorvevel.libfota.stage.forSingle.FotaStage_12_GetEraseStatus;
import com.lorvevel.libfota.stage.forSingle.FotaStage_13_ComparePartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota.stage.forSingle.FotaStage_19_Commit;
import com.lorvevel.libfota.stage.forTws.FotaStage_20_CheckAgentChannel;
import com.lorvevel.libfota.stage.forTws.FotaStage_20_TwsQueryPartition;
import com.lorvevel.libfota.stage.forTws.FotaStage_20_TwsQueryState;
import com.lorvevel.libfota.stage.forTws.FotaStage_20_TwsStartTranscation;
import com.lorvevel.libfota.stage.forTws.FotaStage_20_TwsWriteState;
import com.lorvevel.libfota.stage.forTws.FotaStage_22_TwsGetEraseStatus;
import com.lorvevel.libfota.stage.forTws.FotaStage_23_TwsComparePartition;
import com.lorvevel.libfota.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.libfota.stage.forTws.FotaStage_29_RoleSwitch;
import com.lorvevel.libfota.stage.forTws.FotaStage_29_TwsCommit;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The two constructors differ: only the package-private one binds a host and registers the state
 * and data listeners, which every packet and connection event depends on.
 */
public class LorvevelRaceOtaMgr {
    private static final String TAG = "LorvevelRaceFotaMgr";

    /**
     * Process-wide singletons: every instance logs through the same logger and reports to the same
     * set of app listeners.
     */
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private LorvevelFotaListenerMgr gLorvevelFotaListenerMgr = LorvevelFotaListenerMgr.getInstance();

    /**
     * Stays 65535 until setHistoryState decodes a queried state. It is volatile because the
     * stages, host callbacks and timer threads read and write it on different threads.
     */
    protected volatile int mHistoryState = 65535;
    /**
     * Agent and partner states for the dual flow, decoded by setAgentClientFotaState. Both start
     * at 65535, which no branch of handleTwsQueriedStates matches except the final else.
     */
    protected volatile int mAgentFotaState = 65535;
    protected volatile int mPartnerFotaState = 65535;
    private String mAgentVersion;
    private String mClientVersion;

    /**
     * Replaced as a whole by renewStageQueue and reGenStageQueue, and both create a
     * ConcurrentLinkedQueue, since timer threads and host callbacks reach it as well as the
     * caller.
     */
    protected Queue<ILorvevelFotaStage> mStagesQueue;
    /**
     * Stages finished so far and stages in the run, used as the whole-number part and the divisor
     * of the percentage in notifyAppListenerProgress.
     */
    protected int mCompletedStageCount;
    protected int mTotalStageCount;

    protected boolean mIsTws = false;
    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    /**
     * Copied from the settings passed to a start method; stages read it through getBatteryThrd.
     */
    protected int mBatteryThrd;
    /**
     * When false, handleQueriedStates and handleTwsQueriedStates leave out StartFota and
     * RestartFota. Commit, role-switch and NV-key actions are still reported.
     */
    protected boolean mIsFlashOperationAllowed = true;

    /**
     * Either this single image stream is set, or the agent and partner pair below is. The dual
     * start methods null all three first, so only one of the two layouts is ever left in place.
     */
    private InputStream mFotaInputStream;
    private long mFotaInputStreamSize;
    private InputStream mFotaInputStream_Agent;
    private InputStream mFotaInputStream_Partner;

    /**
     * Starts at 0xFF and is replaced through the setters, which stages call with values taken from
     * device responses.
     */
    private int mFotaAgentPartitionStartAddress = 0xFF;
    private int mFotaPartnerPartitionStartAddress = 0xFF;
    private int mFotaAgentPartitionLength = 0;
    private int mFotaPartnerPartitionLength = 0;

    private byte mFotaStorageType = -1;
    private byte mPartitionId = 0;

    /**
     * Retry timer, armed after a stage has sent all its commands, and response timer, armed by
     * startRspTimer. stopRspRelatedTimer cancels both together.
     */
    private Timer mTimerForRetryTask, mTimerForRspTimeout;
    /**
     * Milliseconds before a silent command counts as unanswered. LongPacketTimer also uses it as
     * its total budget, counted in the same milliseconds.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 9000;
    /**
     * Milliseconds per LongPacketTimer interval; at the end of each interval the thread checks
     * whether more commands may be sent.
     */
    private int TIMEOUT_LONG_PACKET = 3500;
    private boolean mIsLongPacketMode = false;
    private LongPacketTimer mTimerForLongPacket;
    /**
     * Largest number of commands left waiting for a response in long-packet mode. LongPacketTimer
     * sends again only while this minus the stage's waiting count is above zero.
     */
    private int mLongPacketCmdCount = 1;

    private boolean mIsReconnected = false;
    /**
     * Set by cancelFota while a role switch runs. The cancel command is then held back and sent
     * from onHostInitialized after the host comes back.
     */
    private boolean mIsCancledDuringRoleSwitch = false;
    /**
     * Together with mIsDoingCommit, this makes onHostDisconnected reopen the host instead of
     * reporting an unexpected disconnect. It is cleared by onHostInitialized and on device cancel.
     */
    protected boolean mIsDoingRoleSwitch = false;
    /**
     * While set, cancelFota does nothing, so a commit in progress cannot be cancelled from the app
     * side.
     */
    protected boolean mIsDoingCommit = false;
    /**
     * Once a device cancel request arrives, every later packet is dropped until a start, query,
     * role-switch or cancel method clears this flag.
     */
    private boolean mIsDeviceCancelled = false;
    private byte mPowerMode = 1;
    /**
     * The stage whose responses are being awaited. It is null before the first run and after the
     * queue runs out.
     */
    protected ILorvevelFotaStage mCurrentStage;
    private boolean mIsAgentRight;

    protected Context mCtx;

    /**
     * When false, onHostDisconnected only stops the timers and neither reopens the host nor
     * notifies the app.
     */
    public boolean mIsReOpen = true;
    /**
     * The role attached to progress reports. doRoleSwitch toggles it, and the runnable posted by
     * cancelFota resets it to AGENT.
     */
    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    /**
     * Set when a stage queue starts polling. It is cleared when the queue runs out, on stage
     * error, on retry exhaustion and on device cancel.
     */
    protected volatile boolean mIsBusy = false;

    protected AbstractHost mAbstractHost;

    /**
     * Stores only the context: no host, linker or listeners are bound here.
     */
    protected LorvevelRaceOtaMgr(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Looks up the host for the address and registers both listeners under TAG. A failed
     * registration is only logged, so the manager then stays deaf to that kind of event.
     */
    LorvevelRaceOtaMgr(String bdAddr, LorvevelLinker lorvevelLinker) {
        mBdAddr = bdAddr;
        mLorvevelLinker = lorvevelLinker;
        mAbstractHost = lorvevelLinker.getHost(bdAddr);
        mCtx = mLorvevelLinker.getContext();

        // The listener fields used here are declared further down, but Java runs field
        // initializers before the constructor body, so they are already set.
        if (!mAbstractHost.addHostStateListener(TAG, mHostStateListener)) {
            gLogger.e(TAG, "failed to addHostStateListener");
        }
        if (!mAbstractHost.addHostDataListener(TAG, mHostDataListener)) {
            gLogger.e(TAG, "failed to addHostDataListener");
        }
    }

    String mBdAddr;

    /**
     * Entry point for every packet from the host. The order of checks matters: device cancel
     * first, then the RHO notice, then the stage filter, then stopped-stage handling, and only
     * then the stage's own response logic.
     */
    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public void onHostPacketReceived(byte[] data) {
            gLogger.d(TAG, "OnRacePacketListener");

            // After a device cancel, the commit and role-switch flags are also cleared so that a
            // following disconnect is reported rather than reopened.
            if (mIsDeviceCancelled) {
                mIsDoingCommit = false;
                mIsDoingRoleSwitch = false;
                return;
            }

            // The id comes from bytes 4 and 5 and the type from byte 1, read as a signed byte. So
            // the packet must be at least 6 bytes long, and larger checks such as the cancel
            // parsing read further bytes.
            int receivedRaceId = Converter.bytesToU16(data[5], data[4]);
            int receivedRaceType = data[1];

            // Checked before any stage logic so that a cancel from the device also works when no
            // stage is current. The timers are stopped so that no retry fires afterwards.
            if (isDeviceCancelRequest(receivedRaceId, data, receivedRaceType)) {
                mIsDeviceCancelled = true;
                mIsBusy = false;
                mIsDoingCommit = false;
                mIsDoingRoleSwitch = false;

                stopLongPacketTimer();
                stopRspRelatedTimer();
                return;
            }
            // Runs for every packet that is not a cancel, even with no current stage, so RHO
            // responses reach the app between runs too. Offset 6 is the first byte after the
            // header read above.
            checkRspForNotifyApp(data, receivedRaceType, receivedRaceId, 6);

            if (mCurrentStage == null) {
                gLogger.d(TAG, "mCurrentStage == null");
                return;
            }
            gLogger.d(TAG, "received raceId: " + String.format("%04X", receivedRaceId) + ", raceType: " + String.format("%02X", receivedRaceType));
            // Packets meant for other commands are ignored here without touching the timers, so
            // the pending timeout still applies.
            if (!mCurrentStage.isExpectedResp(receivedRaceId, receivedRaceType, data)) {
                /* not the expected race ID or the race Type */
                gLogger.d(TAG, "not the expected race ID or Type");
                return;
            }

            // A stopped stage that still gets its response causes a cancel command, unless the
            // cancel is being held for after the role-switch reconnect.
            if (mCurrentStage.isStopped()) {
                if (!mIsCancledDuringRoleSwitch) {
                    startSendCancelCmd((byte) 0);
                }
                return;
            }

            // If the stage reports a status other than success, the method returns with the timers
            // still running, so the timeout can still retry the command.
            mCurrentStage.handleResp(receivedRaceId, data, receivedRaceType);
            if (!mCurrentStage.isRespStatusSuccess()) {
                return;
            }
            stopRspRelatedTimer();

            // On a stage error the run ends: the stage is stopped, the app is told, a cancel with
            // reason 1 is sent and busy is cleared. The queue itself is left as it is.
            if (mCurrentStage.isErrorOccurred()) {
                mCurrentStage.stop();
                gLorvevelFotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode(), mCurrentStage.getErrorMsg());
                sendCancelCmdByReason((byte) 1);
                mIsBusy = false;
                return;
            }

            int completedTaskCount = mCurrentStage.getCompletedTaskCount();
            int totalTaskCount = mCurrentStage.getTotalTaskCount();
            if (mCurrentStage.isCompleted()) {
                gLogger.d(TAG, "Completed: " + mCurrentStage.getClass().getSimpleName());
                // Counted before the progress report, so the finished stage appears as one whole
                // stage in the percentage.
                mCompletedStageCount++;
                notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, completedTaskCount, totalTaskCount);

                String completedStageName = mCurrentStage.getClass().getSimpleName();
                LinkedList<FotaStage> stagesForSkip = null;
                // A finished stage can ask for later stages to be dropped. The dropped stages are
                // added to the completed count so that the percentage still reaches the end.
                // Example: total 10, completed 3 after this stage, 4 skipped: count becomes 7.
                ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();
                if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                    stagesForSkip = mCurrentStage.getStagesForSkip(mCurrentStage.getSkipType());
                    if (stagesForSkip != null) {
                        mCompletedStageCount += stagesForSkip.size();
                    }
                }

                switch (skipType) {
                    case All_stages:
                        // With All_stages and no skip list, the app is told of the interruption
                        // but the queue is left as it is, so the next queued stage still starts
                        // below.
                        if (stagesForSkip == null) {
                            gLorvevelFotaListenerMgr.notifyAppListenerInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                        } else {
                            mStagesQueue = reGenStageQueue(skipType);
                        }
                        break;
                    case CompareErase_stages:
                    case Compare_stages:
                    case Erase_stages:
                    case Program_stages:
                    case Client_Erase_stages:
                        // These skip types rebuild the queue without a null check, so the
                        // finishing stage must supply a list for them.
                        mStagesQueue = reGenStageQueue(skipType);
                        break;
                    case Sinlge_StateUpdate_stages:
                        if (stagesForSkip != null) {
                            mStagesQueue = reGenStageQueue(skipType);
                        }
                        break;
                    case None:
                        break;
                }

                // An empty queue means the whole sequence finished; the busy flag is also cleared
                // on retry exhaustion, device cancel and stage error.
                mCurrentStage = mStagesQueue.poll();
                if (mCurrentStage != null) {
                    gLorvevelFotaListenerMgr.notifyAppListenerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                    gLogger.d(TAG, "Started: " + mCurrentStage.getClass().getSimpleName());
                    mCurrentStage.start();
                } else {
                    mIsBusy = false;
                    gLorvevelFotaListenerMgr.notifyAppListenerCompleted("Completed:" + completedStageName);
                }

                // Released after each completed stage, under the same key that retryAction uses
                // before re-sending.
                mAbstractHost.unlockScheduler("LorvevelFOTA");
            } else {

                // For an unfinished stage, progress uses the stage's task counts as the fractional
                // part of the current stage.
                notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, completedTaskCount, totalTaskCount);

                // actions after not completed stage
                actionAfterStageNotCompleted(receivedRaceType);
            }
        }

        // Scheduler timeouts are ignored here; response timeouts come from this class's own timers
        // instead.
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txScheduledData) {

        }
    };

    protected HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // Each connection first switches the host to the H4 transport and then initializes it.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            mAbstractHost.init();
        }

        @Override
        public void onHostInitialized() {
            // After a reconnect the old queue is dropped. A cancel that was held back during a
            // role switch is sent now, and the role-switch state is reset before the subclass hook
            // runs.
            if (mStagesQueue != null) {
                mStagesQueue.clear();
            }
            if (mIsCancledDuringRoleSwitch) {
                startSendCancelCmd((byte) 0);
            }
            mIsCancledDuringRoleSwitch = false;
            mIsDoingRoleSwitch = false;
            queryAfterConnected();
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostDisconnected() {
            // Any disconnect stops the timers, so no retry is attempted against a closed host.
            stopLongPacketTimer();
            stopRspRelatedTimer();
            if (mIsReOpen) {
                // Losing the link is expected during a role switch or a commit, so the host is
                // reopened. Any other disconnect is reported to the app.
                if (mIsDoingRoleSwitch || mIsDoingCommit) {
                    mAbstractHost.reopen();
                } else {
                    gLorvevelFotaListenerMgr.notifyAppListenerUnexpectedlyDisconnected();
                }
            }
        }

        @Override
        public void onHostError(int i) {
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.CONNECTION_ERROR);
        }
    };
    byte[] mSmartPhoneBleAddr;
    byte mSmartPhoneBleAddrType;
    protected LorvevelLinker mLorvevelLinker;
    /**
     * Zero start address, public for callers; this class itself does not read it.
     */
    public static final int ROM_START_ADDRESS = 0x00000000;
    private boolean mIsEnableSingleActiveFotaPreparation;
    private boolean mIsEnableTwsActiveFotaPreparation;

    private Dst mAwsPeerdst;

    /**
     * Only a type 93, id 3287 response is passed on. The single byte at startAddr is given to the
     * app as the RHO value.
     */
    protected void checkRspForNotifyApp(byte[] data, int receivedRaceType, int receivedRaceId, int startAddr) {
        if (receivedRaceType == 93 && receivedRaceId == 3287) {
            gLogger.d(TAG, "RHO resp: " + Converter.byte2HexStr(data));
            byte rhoData = data[startAddr];
            gLorvevelFotaListenerMgr.notifyRho(rhoData);
        }
    }

    /**
     * Builds the dual query run in this order: agent channel check, partition query, agent and
     * partner versions, agent and partner battery, model name, and finally the state query. That
     * last stage's result reaches handleTwsQueriedStates through setAgentClientFotaState. It also
     * clears the static FOTA-started flag on RacePacket.
     */
    public void queryDualFotaInfo() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "queryDualFotaInfo");

        renewStageQueue();
        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_20_CheckAgentChannel(this));
        mStagesQueue.offer(new FotaStage_20_TwsQueryPartition(this));

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId()));

        /* check devices battery */
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()));

        mStagesQueue.offer(new FotaStage_00_GetModelName(this));
        mStagesQueue.offer(new FotaStage_20_TwsQueryState(this));

        startPollStagetQueue();
    }

    /**
     * Single-device query: inquiry, agent battery, version, model name, then the state query that
     * ends in setHistoryState and handleQueriedStates.
     */
    public void querySingleFotaInfo() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "querySingleFotaInfo");

        renewStageQueue();
        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_10_InquiryFota(this));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetModelName(this));
        mStagesQueue.offer(new FotaStage_10_QueryState(this));

        startPollStagetQueue();
    }

    /**
     * The settings are applied before the path is checked, so a null path still changes the static
     * poll delay and prepoll size in FotaStage. A null partner path means one image is used for
     * both devices.
     */
    public void startDualFota(String filePath, String filePath_Partner, FotaDualSettings fotaDualSettings) throws IllegalArgumentException {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startDualFota Ver:1.4.0.011710");
        gLogger.d(TAG, "agentFilePath:" + filePath);

        mIsTws = true;
        mFotaDualSettings = fotaDualSettings;
        mBatteryThrd = mFotaDualSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);

        if (filePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        gLogger.d(TAG, "fota bin: " + filePath);

        // If a file is missing, the app gets FOTA_BIN_FILE_NOT_FOUND and no stage queue is
        // started.
        try {
            mFotaInputStream = null;
            mFotaInputStream_Agent = null;
            mFotaInputStream_Partner = null;

            if (filePath_Partner == null) {
                mFotaInputStream = new FileInputStream(new File(filePath));
            } else {
                gLogger.d(TAG, "partnerFilePath:" + filePath_Partner);
                mFotaInputStream_Agent = new FileInputStream(new File(filePath));
                mFotaInputStream_Partner = new FileInputStream(new File(filePath_Partner));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }

        startTwsResumableEraseFotaV2Storage();
    }

    /**
     * Like the file variant, with no partner data one image is used for both devices; otherwise
     * separate agent and partner streams are used.
     */
    public void startDualFota(byte[] data, byte[] data_Partner, FotaDualSettings fotaDualSettings) throws IllegalArgumentException {
        // Unlike the file variant, a null image is rejected only after the settings and static
        // stage values have been applied; no file errors can occur here.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startDualFota Ver:1.4.0.011710");

        mIsTws = true;
        mFotaDualSettings = fotaDualSettings;
        mBatteryThrd = mFotaDualSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);

        if (data == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = null;
        mFotaInputStream_Agent = null;
        mFotaInputStream_Partner = null;
        if (data_Partner == null) {
            mFotaInputStream = new ByteArrayInputStream(data);
        } else {
            mFotaInputStream_Agent = new ByteArrayInputStream(data);
            mFotaInputStream_Partner = new ByteArrayInputStream(data_Partner);
        }

        startTwsResumableEraseFotaV2Storage();
    }

    /**
     * Both wrappers pass the mode to cancelFota, which stores it in mIsTws so that the cancel
     * command carries the right mode.
     */
    public void cancelDualFota() {
        cancelFota(true);
    }

    public void cancelSingleFota() {
        cancelFota(false);
    }

    /**
     * Runs a one-stage queue for the role switch and marks it in progress, so the expected
     * disconnect leads to a reopen. The progress role is toggled afterwards, for example AGENT to
     * PARTNER.
     */
    public void doRoleSwitch() {
        mIsDeviceCancelled = false;
        mIsDoingRoleSwitch = true;

        renewStageQueue();
        mStagesQueue.offer(new FotaStage_29_RoleSwitch(this));
        startPollStagetQueue();

        if (mProgressRoleIndex == AgentPartnerEnum.AGENT) {
            mProgressRoleIndex = AgentPartnerEnum.PARTNER;
        } else {
            mProgressRoleIndex = AgentPartnerEnum.AGENT;
        }
    }

    /**
     * Single mode uses eraseSlidingWindow as the prepoll size, while the dual starts use
     * programSlidingWindow. A null path fails with a NullPointerException from the File
     * constructor rather than the not-found error.
     */
    public void startSingleFota(String filePath, FotaSingleSettings fotaSingleSettings) {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleFota Ver:1.4.0.011710");
        gLogger.d(TAG, "filePath:" + filePath);

        mIsTws = false;
        mFotaSingleSettings = fotaSingleSettings;
        mBatteryThrd = mFotaSingleSettings.batteryThreshold;
        FotaStage.setDelayPollTime(fotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(fotaSingleSettings.eraseSlidingWindow);

        try {
            mFotaInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }

        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Like the file variant, this one resets mIsTws, but reads the image from memory.
     */
    public void startSingleFota(byte[] data, FotaSingleSettings fotaSingleSettings) {
        // Resets the cancel flag and settings the same way as the file variant; only the source of
        // the stream differs.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleFota Ver:1.4.0.011710");

        mIsTws = false;
        mFotaSingleSettings = fotaSingleSettings;
        mBatteryThrd = mFotaSingleSettings.batteryThreshold;
        FotaStage.setDelayPollTime(fotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(fotaSingleSettings.eraseSlidingWindow);

        if (data == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(data);

        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Starts the first stage directly instead of through startPollStagetQueue, so mIsBusy is not
     * set and mCompletedStageCount is only reset if an earlier queue existed. The commit flag
     * keeps cancelFota from interrupting it.
     */
    public void startSingleCommit() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleCommit");
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_19_Commit(this));
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    /**
     * Same path as the single commit, but it checks the battery of both agent and partner before
     * the dual commit stage.
     */
    public void startTwsCommit() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startTwsCommit");
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()));
        mStagesQueue.offer(new FotaStage_29_TwsCommit(this));
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    /**
     * Chooses how actionAfterStageNotCompleted sends further commands: in batches paced by waiting
     * responses and LongPacketTimer, or one at a time on each matching response.
     */
    public void enableLongPacketMode(boolean isLongPacketMode) {
        mIsLongPacketMode = isLongPacketMode;
    }

    /**
     * Both preparation flags are only stored here; nothing in this class reads them.
     */
    public void enableSingleActiveFotaPreparation(boolean enable) {
        mIsEnableSingleActiveFotaPreparation = enable;
    }

    public void enableTwsActiveFotaPreparation(boolean enable) {
        mIsEnableTwsActiveFotaPreparation = enable;
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerdst;
    }

    public void setAwsPeerDst(Dst awsPeerDst) {
        mAwsPeerdst = awsPeerDst;
    }

    private FotaDualSettings getFotaDualSettings() {
        return mFotaDualSettings;
    }

    public int getBatteryThrd() {
        gLogger.d(TAG, "battery thrd: " + mBatteryThrd);
        return mBatteryThrd;
    }

    public InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    public InputStream getFotaInputStreamAgent() {
        return mFotaInputStream_Agent;
    }

    public InputStream getmFotaInputStream_Partner() {
        return mFotaInputStream_Partner;
    }

    /**
     * The stored size is a long, and this getter truncates it to int.
     */
    public int getFotaInputStreamSize() {
        return (int) mFotaInputStreamSize;
    }

    public int getFotaAgentPartitionStartAddress() {
        return mFotaAgentPartitionStartAddress;
    }

    public int getFotaPartnerPartitionStartAddress() {
        return mFotaPartnerPartitionStartAddress;
    }

    public void setFotaAgentPartitionStartAddress(int fotaAgentPartitionStartAddress) {
        this.mFotaAgentPartitionStartAddress = fotaAgentPartitionStartAddress;
    }

    public void setFotaPartnerPartitionStartAddress(int fotaPartnerPartitionStartAddress) {
        this.mFotaPartnerPartitionStartAddress = fotaPartnerPartitionStartAddress;
    }

    /**
     * Prepoll size is static in FotaStage, so changing it here affects every manager and stage in
     * the process.
     */
    public int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }

    public void setFotaStagePrePollSize(int prepollSize) {
        FotaStage.setPrePollSize(prepollSize);
    }

    public byte getFotaStorageType() {
        return mFotaStorageType;
    }

    public void setFotaStorageType(byte fotaStorageType) {
        this.mFotaStorageType = fotaStorageType;
    }

    /**
     * Read by LongPacketTimer as the cap on commands waiting for a response.
     */
    public int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public void setLongPacketCmdCount(int longPacketCmdCount) {
        mLongPacketCmdCount = longPacketCmdCount;
    }

    byte getPowerMode() {
        return mPowerMode;
    }

    /**
     * Maps the decoded single-device state to one suggested action. Only 560 (RestartNvKeyUpdate)
     * and 529 (Commit) are reported regardless of mIsFlashOperationAllowed. Every other value, the
     * default included, gives StartFota or, for 544, RestartFota, and only while flash operations
     * are allowed.
     */
    protected void handleQueriedStates() {
        gLogger.d(TAG, "handleQueriedStates");
        gLogger.d(TAG, "mHistoryState= " + mHistoryState);
        switch (mHistoryState) {
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
                if (mIsFlashOperationAllowed) {
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                }
                break;
            case 512:
            case 513:
            case 528:
                if (mIsFlashOperationAllowed) {
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                }
                break;
            case 560:
                gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestartNvKeyUpdate);
                break;
            case 529:
                gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                break;
            case 544:
                if (mIsFlashOperationAllowed) {
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestartFota);
                }
                break;
            case 576:
            case 784:
            case 65535:
                if (mIsFlashOperationAllowed) {
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                }
                break;
            default:
                if (mIsFlashOperationAllowed) {
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                }
        }
    }

    /**
     * The branches are tried in order and the first match wins, so a pair can match several tests
     * but only the earliest counts. Example: agent 785 with partner 785 gives TwsCommit, because
     * that test comes before the agent-785-only RoleSwitch branch. Agent 832 with partner 257
     * misses both StartFota branches and gives RoleSwitch.
     */
    protected void handleTwsQueriedStates() {
        gLogger.d(TAG, "handleTwsQueriedStates");
        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);
        if (mAgentFotaState == 769
                && (mPartnerFotaState == 769
                || mPartnerFotaState == 785)) {
            /* Tws Start Fota */
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        } else if (mAgentFotaState == 257
                || mAgentFotaState == 784
                || mPartnerFotaState == 784) {
            /* Tws Start Fota */
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        } else if (mAgentFotaState == 832
                && (mPartnerFotaState == 257
                || mPartnerFotaState == 816)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.RoleSwitch);
        } else if (mAgentFotaState == 257
                && (mPartnerFotaState == 257
                || mPartnerFotaState == 816
                || mPartnerFotaState == 832)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartNvKeyUpdate);
        } else if (mAgentFotaState == 816
                && (mPartnerFotaState == 257
                || mPartnerFotaState == 816
                || mPartnerFotaState == 832)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartNvKeyUpdate);
        } else if (mAgentFotaState == 785
                && mPartnerFotaState == 785) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.TwsCommit);
        } else if (mAgentFotaState == 785) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.RoleSwitch);
        } else {
            if (mIsFlashOperationAllowed) {
                gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
            }
        }
    }

    public boolean isBusy() {
        return mIsBusy;
    }

    /**
     * A type 90, id 7171 packet is the device's own cancel. It reads status, mode and reason from
     * bytes 6 to 8, answers with type 91, stops the stage, empties the queue, and echoes the three
     * bytes back as type 93 before informing the app. mStagesQueue must already exist, since it is
     * cleared without a null check.
     */
    private boolean isDeviceCancelRequest(int receivedRaceId, byte[] data, int receivedRaceType) {
        if (receivedRaceType == 90 && receivedRaceId == 7171) {
            gLogger.d(TAG, "is Device Cancel Request");
            byte status = data[6];
            byte mode = data[7];
            byte reason = data[8];
            gLogger.d(TAG, String.format("isDeviceCancelRequest: %02X, %02X, %02X", status, mode, reason));

            sendCommand(new RacePacket((byte) 91, 7171, new byte[]{0}));
            if (mCurrentStage != null) {
                mCurrentStage.stop();
            }
            mStagesQueue.clear();
            sendCommand(new RacePacket((byte) 93, 7171, new byte[]{status, mode, reason}));

            if (reason == 1) {
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
            } else if (reason == 2) {
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_TIMEOUT);
            } else if (reason == 3) {
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_PARTNER_LOSS);
            } else {
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED);
            }

            // The reason is a signed byte, so cases -12 to -16 match raw bytes 0xF4 to 0xF0. Any
            // value not listed reports the unknown-reason error.
            switch (reason) {
                case 0:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED);
                    break;
                case 1:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                    break;
                case 2:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_TIMEOUT);
                    break;
                case 3:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_PARTNER_LOSS);
                    break;
                case 4:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_NOT_ALLOWED);
                    break;
                case -12:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE);
                    break;
                case -13:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING);
                    break;
                case -14:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_BT_OFF);
                    break;
                case -15:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_AGENT_LOST);
                    break;
                case -16:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_SP_LOST);
                    break;
                default:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNKNOWN_REASON);
            }
            return true;
        }
        return false;
    }

    public boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    /**
     * Percentage = (finished stages + task fraction of the current stage) × 100 / total stages,
     * truncated. Example: 3 finished, 50 of 200 tasks, 10 stages: (3 + 0.25) × 100 / 10 = 32.5,
     * reported as 32.
     */
    protected void notifyAppListenerProgress(AgentPartnerEnum partnerId, ILorvevelFotaStage stage, int completedTaskCount, int totalTaskCount) {
        int percentage = (int) ((mCompletedStageCount + ((float) completedTaskCount / totalTaskCount)) * 100 / mTotalStageCount);
        gLorvevelFotaListenerMgr.onProgressUpdated(
                stage.getClass().getSimpleName(),
                mCompletedStageCount, mTotalStageCount, completedTaskCount, totalTaskCount, percentage);
    }

    /**
     * Empties mStagesQueue into a new queue, keeps the order, and drops every stage found in the
     * current stage's skip list for this type. Matching goes through the list's contains, so the
     * skip lists must hold the same stage objects that were queued. That is how the start methods
     * build them.
     */
    Queue<ILorvevelFotaStage> reGenStageQueue(ILorvevelFotaStage.SKIP_TYPE skipType) {
        Queue<ILorvevelFotaStage> tempStageQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> stagesForSkip = mCurrentStage.getStagesForSkip(skipType);
        while (mStagesQueue.size() > 0) {
            ILorvevelFotaStage stage = mStagesQueue.poll();
            if (stagesForSkip.contains(stage)) {
                continue;
            }
            tempStageQueue.add(stage);
        }
        return tempStageQueue;
    }

    public void addListener(String key, LorvevelFotaListener lorvevelFotaListener) {
        gLorvevelFotaListenerMgr.addListener(key, lorvevelFotaListener);
    }

    public void removeListener(String key) {
        gLorvevelFotaListenerMgr.removeListener(key);
    }

    /**
     * The completed count is reset only when an old queue existed. A fresh concurrent queue is
     * created in every case, so stages still held by an old reference are no longer polled.
     */
    protected void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mCompletedStageCount = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Sends a type 90, id 7171 packet with payload {7, mode, reason}, where mode is 3 for a dual
     * run and 1 for a single one. This class uses reason 1 for stage errors and reason 2 for retry
     * exhaustion.
     */
    private void sendCancelCmdByReason(byte reason) {
        int modeValue = (mIsTws) ? 3 : 1;
        sendCommand(new RacePacket((byte) 90, 7171, new byte[]{7, (byte) modeValue, reason}));
    }

    /**
     * Each state is two bytes, low byte first. Example: {0x01, 0x03} gives 0x0301 = 769. Both
     * arrays must hold at least two bytes, and the decoded pair goes straight into
     * handleTwsQueriedStates.
     */
    public void setAgentClientFotaState(byte[] agentState, byte[] clientState) {
        String agentStateString = Converter.byte2HexStr(agentState);
        gLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentStateString);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.AGENT.getId(), agentStateString);
        String clientStateString = Converter.byte2HexStr(clientState);
        gLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + clientStateString);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), clientStateString);

        mAgentFotaState = (agentState[0] & 0xFF) | ((agentState[1] & 0xFF) << 8);
        mPartnerFotaState = (clientState[0] & 0xFF) | ((clientState[1] & 0xFF) << 8);
        handleTwsQueriedStates();
    }

    public void setAgentIsRight(boolean isAgentRight) {
        mIsAgentRight = isAgentRight;
        gLorvevelFotaListenerMgr.notifyAgentIsRight(isAgentRight);
    }

    /**
     * The version bytes are converted to text before being stored and sent to the app, tagged with
     * the agent or partner id.
     */
    public void setAgentVersion(byte[] agentVersion) {
        mAgentVersion = Converter.hexToAsciiString(agentVersion);
        gLorvevelFotaListenerMgr.notifyVersion(AgentPartnerEnum.AGENT.getId(), mAgentVersion);
    }

    public void setClientVersion(byte[] clientVersion) {
        mClientVersion = Converter.hexToAsciiString(clientVersion);
        gLorvevelFotaListenerMgr.notifyVersion(AgentPartnerEnum.PARTNER.getId(), mClientVersion);
    }

    public void setFlashOperationAllowed(boolean allowed) {
        mIsFlashOperationAllowed = allowed;
    }

    public void setFotaAgentPartitionLength(int length) {
        mFotaAgentPartitionLength = length;
    }

    public void setFotaPartnerPartitionLength(int length) {
        mFotaPartnerPartitionLength = length;
    }

    public int getFotaAgentPartitionLength() {
        return mFotaAgentPartitionLength;
    }

    public int getFotaPartnerPartitionLength() {
        return mFotaPartnerPartitionLength;
    }

    /**
     * Same low-byte-first decoding as the dual states. Example: {0x11, 0x02} gives 0x0211 = 529,
     * which handleQueriedStates reports as Commit. The state is always sent to the app under the
     * agent id.
     */
    public void setHistoryState(byte[] stateBytes) {
        gLogger.d(TAG, "setHistoryState");
        String string = Converter.byte2HexStr(stateBytes);
        gLogger.d(TAG, "RACE_FOTA_QUERY_STATE resp state: " + string);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.AGENT.getId(), string);
        mHistoryState = (stateBytes[0] & 0xFF) | ((stateBytes[1] & 0xFF) << 8);
        handleQueriedStates();
    }

    public void setLongPacketCmdDelay(int delayTime) {
        FotaStage.setDelayPollTime(delayTime);
    }

    public void setPartitionId(byte partitionId) {
        this.mPartitionId = partitionId;
    }

    /**
     * Expects a non-empty queue: with no stage, poll returns null and start fails. The total is
     * taken before polling, so it counts the first stage too.
     */
    protected void startPollStagetQueue() {
        mIsBusy = true;
        mTotalStageCount = mStagesQueue.size();
        mCompletedStageCount = 0;
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    public void startRspTimer() {
        startRspTimer(TIMEOUT_RACE_CMD_NOT_RSP);
    }

    /**
     * Stops both response timers first, so only one timeout is pending at a time. When it fires,
     * RetryTask runs retryAction on the timer thread.
     */
    protected void startRspTimer(int respTimeoutMs) {
        stopRspRelatedTimer();
        gLogger.d(TAG, "startRspTimer");
        mTimerForRspTimeout = new Timer();
        mTimerForRspTimeout.schedule(new RetryTask(), respTimeoutMs);
    }

    /**
     * Sends the packet's FOTA-mode encoding. The result is whatever the host's send reports.
     */
    public boolean sendCommand(RacePacket racePacket) {
        return mAbstractHost.send(racePacket.getRawFotaMode());
    }

    public boolean sendCommand(byte[] fotaModeRacePacket) {
        return mAbstractHost.send(fotaModeRacePacket);
    }

    /**
     * Builds the single-device run: start, state query, battery check, transaction start,
     * erase-status and compare stages, the erase stage with its surrounding state writes, flash
     * writing, integrity check, and a write of state 529. The same queryState object is queued
     * first and last, so the state is queried again at the end and its result goes through
     * handleQueriedStates.
     */
    public void startResumableEraseProgramFotaV2Storage() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startResumableEraseProgramFotaV2Storage Ver:1.4.0.011710");
        renewStageQueue();

        mStagesQueue.offer(new FotaStage_00_Start(this, false));

        FotaStage_10_QueryState queryState = new FotaStage_10_QueryState(this);
        mStagesQueue.offer(queryState);

        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));

        /* Phase1: start fota */
        mStagesQueue.offer(new FotaStage_11_StartTranscation(this));

        /* Phase2: compare & erase partition */
        FotaStage_12_GetEraseStatus mStage_12_GetEraseStatus = new FotaStage_12_GetEraseStatus(this);
        FotaStage_13_ComparePartition mStage_13_ComparePartition = new FotaStage_13_ComparePartition(this);
        FotaStage_00_WriteState mStage_00_WriteState_ERASING_IN_PROGRESS = new FotaStage_00_WriteState(this, 512);
        FotaStage_14_ErasePartition mStage_14_ErasePartition = new FotaStage_14_ErasePartition(this);
        FotaStage_00_WriteState mStage_00_WriteState_ROM_LUT_FINISHED = new FotaStage_00_WriteState(this, 513);
        FotaStage_00_WriteState mStage_00_WriteState_SRAM_LUT_DOWNLOADED = new FotaStage_00_WriteState(this, 528);

        // The erase-status stage can drop just the compare stage, or the compare stage plus the
        // state-512 write and the erase stage.
        mStage_12_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, mStage_13_ComparePartition);
        mStage_12_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_13_ComparePartition);
        mStage_12_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_12_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_14_ErasePartition);

        // The compare stage can drop the state-512 write and the erase stage (Erase_stages), or
        // everything from there through the flash write (All_stages).
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_14_ErasePartition);
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_14_ErasePartition);
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_ROM_LUT_FINISHED);
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_SRAM_LUT_DOWNLOADED);

        FotaStage mStage_15_WriteFlash = new FotaStage_15_WriteFlash(this);
        // The flash-write stage is created early only so it can be placed in the All_stages skip
        // list; it is queued below, after the state writes.
        mStage_13_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_15_WriteFlash);
        mStagesQueue.offer(mStage_12_GetEraseStatus);
        mStagesQueue.offer(mStage_13_ComparePartition);
        mStagesQueue.offer(mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStagesQueue.offer(mStage_14_ErasePartition);
        mStagesQueue.offer(mStage_00_WriteState_ROM_LUT_FINISHED);
        mStagesQueue.offer(mStage_00_WriteState_SRAM_LUT_DOWNLOADED);

        /* Phase3: write flash */
        mStagesQueue.offer(mStage_15_WriteFlash);
        FotaStage_00_CheckIntegrity mStage_00_CheckIntegrity = new FotaStage_00_CheckIntegrity(this);
        mStagesQueue.offer(mStage_00_CheckIntegrity);
        /* Phase4: active FOTA */
        mStagesQueue.offer(new FotaStage_00_WriteState(this, 529));

        mStagesQueue.offer(queryState);
        startPollStagetQueue();
    }

    /**
     * Replaces any queue with a single cancel stage in the current mode and marks the manager
     * busy. It also clears the device-cancel flag so that the cancel stage's response gets through
     * the listener.
     */
    public void startSendCancelCmd(byte reason) {
        mIsDeviceCancelled = false;

        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_Cancel(this, mIsTws, reason));
        startPollStagetQueue();
    }

    /**
     * Builds the dual run. The same state-query object is queued near the start and again at the
     * end, so the pair's states are queried again once state 785 has been written.
     */
    public void startTwsResumableEraseFotaV2Storage() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startTwsResumableEraseFotaV2Storage Ver:1.4.0.011710");
        renewStageQueue();

        mStagesQueue.offer(new FotaStage_00_Start(this, true));

        FotaStage_20_TwsQueryState mStage_20_07_GetFotaState = new FotaStage_20_TwsQueryState(this);
        mStagesQueue.offer(mStage_20_07_GetFotaState);

        /* Phase2: compare & erase partition */
        FotaStage_22_TwsGetEraseStatus mStage_22_GetEraseStatus = new FotaStage_22_TwsGetEraseStatus(this);
        FotaStage_23_TwsComparePartition mStage_23_ComparePartition = new FotaStage_23_TwsComparePartition(this);
        FotaStage_11_StartTranscation mStage_11_StartTranscation = new FotaStage_11_StartTranscation(this);
        FotaStage_20_TwsStartTranscation mStage_20_03_GetErasePartitionStatus = new FotaStage_20_TwsStartTranscation(this);
        FotaStage_00_WriteState mStage_00_WriteState_ERASING_IN_PROGRESS = new FotaStage_00_WriteState(this, 768);
        FotaStage_20_TwsWriteState mStage_20_WriteState_ERASING_IN_PROGRESS = new FotaStage_20_TwsWriteState(this, 768);
        FotaStage_24_TwsErasePartition mStage_24_ErasePartition = new FotaStage_24_TwsErasePartition(this);
        FotaStage_00_WriteState mStage_00_WriteState_ROM_LUT_FINISHED = new FotaStage_00_WriteState(this, 769);
        FotaStage_20_TwsWriteState mStage_20_WriteState_ROM_LUT_FINISHED = new FotaStage_20_TwsWriteState(this, 769);
        FotaStage_00_WriteState mStage_00_WriteState_SRAM_LUT_DOWNLOADED = new FotaStage_00_WriteState(this, 784);
        FotaStage_25_TwsWriteFlash mStage_25_TwsWriteFlash = new FotaStage_25_TwsWriteFlash(this);
        FotaStage_00_CheckIntegrity mStage_00_CheckIntegrity = new FotaStage_00_CheckIntegrity(this);

        FotaStage_00_WriteState mStage_00_WriteState_FLASH_FINISHED = new FotaStage_00_WriteState(this, 785);

        // Each stage is created once and shared between the queue and the skip lists, since
        // reGenStageQueue finds them there by contains.
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, mStage_23_ComparePartition);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, mStage_11_StartTranscation);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, mStage_00_WriteState_ROM_LUT_FINISHED);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_23_ComparePartition);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_20_03_GetErasePartitionStatus);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_20_WriteState_ERASING_IN_PROGRESS);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_24_ErasePartition);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_00_WriteState_ROM_LUT_FINISHED);
        mStage_22_GetEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, mStage_20_WriteState_ROM_LUT_FINISHED);

        // Erase_stages drops both the local and the dual erase stages with their state writes.
        // Client_Erase_stages drops only the dual transaction stage and the two dual state writes,
        // so the local erase path still runs.
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_20_03_GetErasePartitionStatus);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_20_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_24_ErasePartition);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_00_WriteState_ROM_LUT_FINISHED);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, mStage_20_WriteState_ROM_LUT_FINISHED);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, mStage_20_03_GetErasePartitionStatus);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, mStage_20_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, mStage_20_WriteState_ROM_LUT_FINISHED);

        // All_stages drops everything from the dual transaction stage through the dual flash
        // write, so the integrity check and the final state write still run.
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_20_03_GetErasePartitionStatus);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_20_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_24_ErasePartition);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_ROM_LUT_FINISHED);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_20_WriteState_ROM_LUT_FINISHED);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_00_WriteState_SRAM_LUT_DOWNLOADED);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, mStage_25_TwsWriteFlash);

        // This type drops only the local transaction stage and the local state writes for 768 and
        // 769. The finishing handler changes the queue for it only when a skip list is returned.
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, mStage_11_StartTranscation);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStage_23_ComparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, mStage_00_WriteState_ROM_LUT_FINISHED);

        // Queued after the skip lists are built, so the battery checks of both devices run after
        // the state query and before the erase-status stage.
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()));

        mStagesQueue.offer(mStage_22_GetEraseStatus);
        mStagesQueue.offer(mStage_23_ComparePartition);
        mStagesQueue.offer(mStage_11_StartTranscation);
        mStagesQueue.offer(mStage_20_03_GetErasePartitionStatus);
        mStagesQueue.offer(mStage_00_WriteState_ERASING_IN_PROGRESS);
        mStagesQueue.offer(mStage_20_WriteState_ERASING_IN_PROGRESS);
        mStagesQueue.offer(mStage_24_ErasePartition);
        mStagesQueue.offer(mStage_00_WriteState_ROM_LUT_FINISHED);
        mStagesQueue.offer(mStage_20_WriteState_ROM_LUT_FINISHED);
        mStagesQueue.offer(mStage_00_WriteState_SRAM_LUT_DOWNLOADED);

        /* Phase3: write flash */
        mStagesQueue.offer(mStage_25_TwsWriteFlash);
        mStagesQueue.offer(mStage_00_CheckIntegrity);
        /* Phase4: active FOTA */

        mStagesQueue.offer(mStage_00_WriteState_FLASH_FINISHED);

        mStagesQueue.offer(mStage_20_07_GetFotaState);
        startPollStagetQueue();
    }

    public boolean checkAgentIsRight() {
        return mIsAgentRight;
    }

    /**
     * Ignored during a commit. Otherwise it stops the timers, the current stage and the queue
     * right away. The cancel command and the USER_CANCELLED error are posted to the main looper
     * instead of being sent inline.
     */
    private void cancelFota(boolean isTws) {
        if (mIsDoingCommit) {
            gLogger.d(TAG, "cancelFota: mIsDoingCommit = " + mIsDoingCommit);
            return;
        }

        if (mIsDoingRoleSwitch) {
            mIsCancledDuringRoleSwitch = true;
        }
        stopLongPacketTimer();
        stopRspRelatedTimer();

        if (mCurrentStage != null) {
            gLogger.d(TAG, "stopping: " + mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();
        }
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
        mIsTws = isTws;

        gLogger.d(TAG, "delay 1000ms to SendCancelCmd");
        new Handler(mCtx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgressRoleIndex = AgentPartnerEnum.AGENT;
                // During a role switch the cancel is held back until onHostInitialized. The clear
                // after startSendCancelCmd does not touch the cancel stage, because
                // startPollStagetQueue has already moved it into mCurrentStage.
                if (!mIsCancledDuringRoleSwitch) {
                    startSendCancelCmd((byte) 0);
                }
                mStagesQueue.clear();
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.USER_CANCELLED);
            }
        });
    }

    /**
     * Cancels in whichever mode the last start or cancel stored in mIsTws.
     */
    public void cancel() {
        cancelFota(mIsTws);
    }

    /**
     * Ends any running timer thread first, so at most one LongPacketTimer is active.
     */
    public void startLongPacketTimer() {
        gLogger.d(TAG, "startLongPacketTimer()");
        stopLongPacketTimer();
        mTimerForLongPacket = new LongPacketTimer();
        mTimerForLongPacket.start();
    }

    public void stopLongPacketTimer() {
        gLogger.d(TAG, "stopLongPacketTimer()");
        // The reference is dropped only if the thread is still alive; a finished thread needs no
        // interrupt.
        if (mTimerForLongPacket != null && mTimerForLongPacket.isAlive()) {
            mTimerForLongPacket.interrupt();
            mTimerForLongPacket = null;
        }
    }

    public void setSmartPhoneBleInfo(byte[] smartPhoneBleAddr, byte smartPhoneBleAddrType) {
        mSmartPhoneBleAddr = smartPhoneBleAddr;
        mSmartPhoneBleAddrType = smartPhoneBleAddrType;
    }

    /**
     * Cancelling a java.util.Timer drops its pending task, and nulling the fields lets callers arm
     * fresh timers later.
     */
    void stopRspRelatedTimer() {
        gLogger.d(TAG, "stopRspRelatedTimer");
        if (mTimerForRetryTask != null) {
            mTimerForRetryTask.cancel();
            mTimerForRetryTask = null;
            gLogger.d(TAG, "mTimerForRetryTask.cancel()");
        }

        if (mTimerForRspTimeout != null) {
            mTimerForRspTimeout.cancel();
            mTimerForRspTimeout = null;
            gLogger.d(TAG, "mTimerForRspTimeout.cancel()");
        }
    }

    /**
     * If the stage has no more commands to send, a retry timer is armed and only a response or a
     * timeout moves things on. Otherwise the next command goes out either once no responses are
     * still awaited (long-packet mode) or when the received type equals the stage's response type.
     */
    private void actionAfterStageNotCompleted(int receivedRaceType) {
        if (mCurrentStage.isCmdQueueEmpty()) {
            gLogger.d(TAG, "mCurrentStage.isCmdQueueEmpty()");

            mTimerForRetryTask = new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_RACE_CMD_NOT_RSP);
        } else {
            if (mIsLongPacketMode) {
                int completedCount = mCurrentStage.getWaitingRespCount();
                // Responses are still awaited in the batch, so nothing is sent now. The running
                // LongPacketTimer may still push more commands while the cap allows.
                if (completedCount == 0) {
                    if (mTimerForLongPacket != null) {
                        mTimerForLongPacket.interrupt();
                        mTimerForLongPacket = null;
                    }
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.pollCmdQueue();
                }
            } else {
                if (receivedRaceType == mCurrentStage.getRespType()) {
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.pollCmdQueue();
                }
            }
        }
    }

    /**
     * Called on a java.util.Timer thread from RetryTask or on the main thread from
     * LongPacketTimer. It does nothing while the host is closed or no stage is current. Once the
     * stage reaches its retry limit it reports RESPONSE_TIMEOUT and sends a cancel with reason 2.
     * Otherwise it unlocks the scheduler and has the stage refill its command window.
     */
    private void retryAction() {
        gLogger.d(TAG, "retryAction()");

        if (!mAbstractHost.isOpened()) {
            gLogger.d(TAG, "disconnected");
            return;
        }
        if (mCurrentStage == null) {
            gLogger.d(TAG, "mCurrentStage is null");
            return;
        }

        if (mCurrentStage.isRetryUpToLimit()) {
            gLorvevelFotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(), FotaErrorEnum.RESPONSE_TIMEOUT, FotaErrorMsg.findErrorMsg(FotaErrorEnum.RESPONSE_TIMEOUT));
            sendCancelCmdByReason((byte) 2);
            mIsBusy = false;
        } else {
            mAbstractHost.unlockScheduler("LorvevelFOTA");
            mCurrentStage.prePoolCmdQueue();
        }
    }

    /**
     * Called from onHostInitialized after the queue and role-switch state are reset; this class
     * does nothing here.
     */
    protected void queryAfterConnected() {
        // implements in subclasses
    }

    /**
     * One-shot task for both response timers; each Timer runs it on its own background thread.
     */
    class RetryTask extends TimerTask {
        @Override
        public void run() {
            gLogger.d(TAG, "RetryTask()");
            retryAction();
        }
    }


    /**
     * Waits in 5 ms sleeps, in intervals of 3500 ms. After each interval it sends more commands if
     * the stage still has some and fewer than mLongPacketCmdCount are waiting, and then it ends.
     * The interval sum grows 3500, 7000, 10500, so after three idle intervals (about 10.5 s) it
     * passes 9000 and posts retryAction after one more second.
     */
    class LongPacketTimer extends Thread {
        static final int SLEEP_TIME = 5;
        /**
         * SystemClock.sleep does not stop on interrupt, so this flag, checked after every 5 ms
         * sleep, is what actually ends the loop.
         */
        boolean mmIsInterrupted = false;

        @Override
        public void run() {
            // The thread was built without a Runnable, so Thread.run does nothing here.
            super.run();
            gLogger.d(TAG, "LongPacketTimer run()");

            int count = 0;
            int localCount = 0;
            while (!mmIsInterrupted && count < TIMEOUT_RACE_CMD_NOT_RSP) {
                SystemClock.sleep(SLEEP_TIME);
                if (mmIsInterrupted) {
                    gLogger.d(TAG, "LongPacketTimer return");
                    return;
                }
                if (!mAbstractHost.isOpened()) {
                    gLogger.d(TAG, "LongPacketTimer: disconnected");
                    return;
                }
                // localCount goes up by 5 per pass until it reaches 3500, that is after 700
                // sleeps. The next pass then closes the interval.
                if (localCount < TIMEOUT_LONG_PACKET) {
                    localCount += SLEEP_TIME;
                    continue;
                }

                // one long-packet interval has elapsed
                count += localCount;
                localCount = 0;

                if (mCurrentStage == null) {
                    gLogger.d(TAG, "LongPacketTimer: mCurrentStage is null ");
                    return;
                }
                // Example: a cap of 4 with 1 response waiting gives 3, so the next command is
                // sent. With 4 waiting it gives 0 and the thread keeps waiting.
                int sendCount = mLongPacketCmdCount - mCurrentStage.getWaitingRespCount();

                if (mCurrentStage.isCmdQueueEmpty() || sendCount <= 0) {
                    continue;
                }
                // A single send ends this thread. A new timer has to be started for further
                // long-packet pacing.
                mCurrentStage.pollCmdQueue();
                gLogger.d(TAG, "LongPacketTimer: return");
                return;
            }
            // Reached after the budget runs out with no send. retryAction is posted to the main
            // looper rather than run on this thread.
            if (!mmIsInterrupted && count >= TIMEOUT_RACE_CMD_NOT_RSP) {
                SystemClock.sleep(1000);
                gLogger.d(TAG, "LongPacketTimer: retryAction");
                new Handler(mCtx.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        retryAction();
                    }
                });
            }

            gLogger.d(TAG, "LongPacketTimer: return");
        }

        @Override
        public void interrupt() {
            gLogger.d(TAG, "LongPacketTimer: interrupt");
            mmIsInterrupted = true;
            super.interrupt();
        }
    }
}
