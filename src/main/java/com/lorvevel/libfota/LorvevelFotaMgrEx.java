/*
 * Runs firmware-over-the-air updates for one device or for an agent/partner pair, on top of
 * LorvevelRaceOtaMgr. start() applies the settings, then either queries the device at once or
 * connects first. The base class reports the queried states to handleQueriedStates or
 * handleTwsQueriedStates, which choose an action. notifySingleAction or notifyDualAction then
 * posts a delayed start on the main looper, using the files given earlier through setFilePath or
 * setBinaryFile. Progress from each stage is mapped to one overall percentage, and results and
 * errors are forwarded to the shared LorvevelFotaExListenerMgr.
 */
package com.lorvevel.libfota;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libutils.Converter;

import java.util.HashMap;

/**
 * Overrides the base manager's state, progress and response hooks so that the app sees a single
 * action-driven flow instead of raw stage events.
 */
public class LorvevelFotaMgrEx extends LorvevelRaceOtaMgr {

    private final static String TAG = "LorvevelFotaMgrEx";
    /**
     * Set only by the constructor and returned by getLinkParam; start() connects with its own
     * argument and leaves this field unchanged.
     */
    private LinkParam mLinkParam;

    /**
     * Updated by onAgentChannelReceived and read when a dual update starts. While it is false, the
     * left file is sent as the agent's image.
     */
    private boolean mIsAgentRightSide;
    /**
     * Process-wide listener registry; every notification to the app in this class goes through it.
     */
    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr = LorvevelFotaExListenerMgr.getInstance();

    /**
     * Latched action for the current run. StartFota blocks repeated starts until start() resets it
     * or a commit reboot is detected.
     */
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;
    /**
     * Single-device counterpart of mActingDualAction, with the same latching and reset rules.
     */
    private FotaSingleActionEnum mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;

    // ======= Providing ways for Agent to send right,left files.
    // right file path
    private String mRightFilePath;
    // left file path
    private String mLeftFilePath;
    // right binary file
    private byte[] mRightBinayFile;
    // left binary file
    private byte[] mLeftBinayFile;



    /**
     * Java runs field initializers before the constructor body, so mLorvevelFotaListener already
     * exists when it is registered with the base class here.
     */
    public LorvevelFotaMgrEx(String bdAddr, LorvevelLinker lorvevelLinker, LinkParam linkParam) {
        super(bdAddr, lorvevelLinker);

        this.mBdAddr         = bdAddr;
        this.mLorvevelLinker   = lorvevelLinker;
        super.addListener(TAG, mLorvevelFotaListener);
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    /**
     * Same as the package-level start() with maxPayloadSize fixed at 2048.
     */
    public void start(LinkParam linkParam, int batteryThreshold, boolean longPacketMode, boolean isTws, boolean isRightToBeOnline) {
        start(linkParam, batteryThreshold, longPacketMode, isTws, isRightToBeOnline, 2048);
    }

    /**
     * Callers must set the files first, because the start that follows a state query reads them
     * and does nothing if they are null.
     */
    void start (LinkParam linkParam, int batteryThreshold, boolean longPacketMode, boolean isTws, boolean isRightToBeOnline, int maxPayloadSize) {
        gLogger.d(TAG, "start()");
        // The address comes from this linkParam, so both the isConnected check and the connection
        // use it rather than the constructor's address.
        this.mBdAddr       = linkParam.getLinkAddress();

        this.mIsTws = isTws;

        // #############################################
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        // The same battery threshold applies to both single and dual settings.
        mFotaSingleSettings.batteryThreshold = batteryThreshold;

        // #############################################
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        // Clears any latch left by an earlier run; a StartFota left over would make the next query
        // return early.
        mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;

        // Setting for active mode or long packet mode
        if (longPacketMode == true) {
            // Long packet mode sends 3 commands with a 200 ms delay and a 200 ms program interval,
            // and turns active preparation off.
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
            enableSingleActiveFotaPreparation(false);
            enableTwsActiveFotaPreparation(false);
            mFotaSingleSettings.programInterval = 200;
            mFotaDualSettings.programInterval = 200;
        } else {
            // Without long packets the delay and program interval are 0 and active preparation is
            // turned on; the command count stays 3.
            enableLongPacketMode(false);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(0);
            enableSingleActiveFotaPreparation(true);
            enableTwsActiveFotaPreparation(true);
            mFotaSingleSettings.programInterval = 0;
            mFotaDualSettings.programInterval = 0;
        }

        // #############################################
        renewStageQueue();

        // #############################################

        if (mLorvevelLinker.isConnected(mBdAddr)) {
            // When already connected, the device is queried at once and no connection is made.
            queryAfterConnected();
        } else {
            // Register host state listener and connect by link type
            HashMap<String, HostStateListener> listenerMap = new HashMap<>();
            // The host state listener is registered under TAG for the new connection.
            listenerMap.put(TAG, mHostStateListener);

            // Only SPP and GATT params open a connection. Any other link type leaves mAbstractHost
            // as it was, and no query follows from here.
            switch (linkParam.getLinkType()) {
                case SPP:
                    mAbstractHost = mLorvevelLinker.connect((SppLinkParam) linkParam, listenerMap);
                    break;
                case GATT:
                    mAbstractHost = mLorvevelLinker.connect((GattLinkParam) linkParam, listenerMap);
                    break;
                default: break;
            }
        }
    }

    /**
     * Call after the transfer has completed. notifyCompleted is sent right after the commit is
     * issued, not after the device confirms it. The progress role is then reset to AGENT.
     */
    public void startCommitProcess() {
        gLogger.d(TAG, "startCommitProcess()");
        if (mIsTws) {
            startTwsCommit();
        } else {
            mActingSingleAciton = FotaSingleActionEnum.Commit;
            startSingleCommit();
        }
        gLorvevelFotaExListenerMgr.notifyCompleted();

        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Used only when no file path is set. Single updates read only the right image; dual updates
     * need both images to be non-null.
     */
    public void setBinaryFile(byte[] rightBinayFile, byte[] leftBinayFile) {
        mRightBinayFile = rightBinayFile;
        mLeftBinayFile = leftBinayFile;
    }

    /**
     * Paths take precedence over binaries in both delayed starts. Both are cleared once a reboot
     * after a commit is detected.
     */
    public void setFilePath(String rightFilePath, String leftFilePath) {
        mRightFilePath = rightFilePath;
        mLeftFilePath = leftFilePath;
    }

    public void addLorvevelFotaListener(String key, LorvevelFotaExListener lorvevelFotaExListener) {
        gLorvevelFotaExListenerMgr.addListener(key, lorvevelFotaExListener);
    }

    public void removeLorvevelFotaListener(String key) {
        gLorvevelFotaExListenerMgr.removeListener(key);
    }

    /**
     * Sets active mode: long packets off, command count and delay 0, active preparation on. Unlike
     * start(), it leaves the program intervals unchanged.
     */
    public void setActiveMode(boolean isActive) {
        gLogger.d(TAG, "setActiveMode: " + isActive);
        enableLongPacketMode(false);
        setLongPacketCmdCount(0);
        setLongPacketCmdDelay(0);
        enableSingleActiveFotaPreparation(true);
        enableTwsActiveFotaPreparation(true);
    }

    /**
     * err is used as an index into FotaErrorEnum's declaration order. For example, err 0 maps to
     * the first constant, and any err at or beyond the constant count returns "Unknown Error".
     */
    public String findErrorMsg(int err) {
        FotaErrorEnum[] fotaError = FotaErrorEnum.values();
        if (err < fotaError.length) {
            return FotaErrorMsg.findErrorMsg(fotaError[err]);
        }
        else {
            return "Unknown Error";
        }
    }

    /**
     * Only adds logging; cancellation itself is done by the base class.
     */
    @Override
    public void cancel() {
        gLogger.d(TAG, "Cancel()");
        super.cancel();
    }

    /**
     * Decision table over the agent and partner history states. Branches are checked in order and
     * the first match wins. Every outcome is StartFota except TwsCommit and RoleSwitch.
     */
    @Override
    protected void handleTwsQueriedStates() {
        gLogger.d(TAG, "handleTwsQueriedStates()");
        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);

        // (1) Dual FOTA flow:  0xFFFF
        if (mAgentFotaState == 0xFFFF && mPartnerFotaState == 0xFFFF) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        } else if (mAgentFotaState == 0xFFFF && mPartnerFotaState == 0x0311) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        // (3) Dual Commit flow: 0x0311
        } else if (mAgentFotaState == 0x0311 && mPartnerFotaState == 0x0311) {
            // With both sides at 0x0311, the outcome depends on this run. If StartFota was already
            // latched, the transfer has just finished and the commit step follows; otherwise a new
            // update starts.
            if (mActingDualAction == FotaDualActionEnum.StartFota) {
                notifyDualAction(FotaDualActionEnum.TwsCommit);
            } else {
                notifyDualAction(FotaDualActionEnum.StartFota);
            }

        // (4) Only the agent is at 0x0311: role switch
        } else if (mAgentFotaState == 0x0311 && mPartnerFotaState != 0x0311) {
            // Only the agent has reached 0x0311, so a role switch is requested before anything
            // else.
            notifyDualAction(FotaDualActionEnum.RoleSwitch);

        // (5) Only the partner is at 0x0311
        } else if (mAgentFotaState != 0x0311 && mPartnerFotaState == 0x0311) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        } else if (mAgentFotaState == 0x0101 && mPartnerFotaState == 0x0101) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        } else if (mAgentFotaState == 0x0201 && mPartnerFotaState == 0x0201) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        } else if (mAgentFotaState == 0x0310 && mPartnerFotaState == 0x0311) {
            notifyDualAction(FotaDualActionEnum.StartFota);

        } else {
            // Any state pair not matched above also falls back to starting an update.
            notifyDualAction(FotaDualActionEnum.StartFota);
        }
    }

    /**
     * Listed states restart or continue the single update, and 0x0211 reports a finished transfer.
     * Any other state produces no action.
     */
    @Override
    protected void handleQueriedStates() {
        gLogger.d(TAG, "handleQueriedStates()");
        gLogger.d(TAG, "mHistoryState= " + mHistoryState);

        // (1) Single FOTA flow
        if ((mHistoryState == 0x0101) ||
            (mHistoryState == 0x0102) ||
            (mHistoryState == 0x0200) ||
            (mHistoryState == 0xFFFF) ||
            (mHistoryState == 0x0210)) {
            notifySingleAction();

        // (2) Transfer completed: 0x0211
        } else if (mHistoryState == 0x0211) {
            gLorvevelFotaExListenerMgr.notifyTransferCompleted();
        }
    }

    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum role, ILorvevelFotaStage stage, int progress, int totalCount) {
        // A negative Start marks a stage that has no share of the overall bar, so its progress is
        // never reported.
        StartPortion startPortion = getStartPortion(stage);
        if (startPortion.Start < 0) {
            return;
        }
        int overallProgress;
        if (stage instanceof FotaStage_24_TwsErasePartition) {
            // totalCount is subtracted from the stage-wide command total to count commands
            // finished in earlier batches. Example with Start 15 and span 84: total 100,
            // totalCount 40, progress 10 gives doneCount 60, then 15 + (70/100)*84 = 73.8, which
            // the cast truncates to 73.
            int doneCount = FotaStage_24_TwsErasePartition.gTotalEraseCmdCount - totalCount;
            overallProgress = (int)(startPortion.Start + ((float)(doneCount + progress)/FotaStage_24_TwsErasePartition.gTotalEraseCmdCount)*(startPortion.TotalProgress));
        } else if (stage instanceof FotaStage_25_TwsWriteFlash) {
            int doneCount = FotaStage_25_TwsWriteFlash.gTotalProgramCmdCount - totalCount;
            overallProgress = (int)(startPortion.Start +((float)(doneCount + progress)/FotaStage_25_TwsWriteFlash.gTotalProgramCmdCount)*(startPortion.TotalProgress));
        } else if (stage instanceof FotaStage_14_ErasePartition) {
            int doneCount = FotaStage_14_ErasePartition.gTotalEraseCmdCount - totalCount;
            overallProgress = (int)(startPortion.Start +((float)(doneCount + progress)/FotaStage_14_ErasePartition.gTotalEraseCmdCount)*(startPortion.TotalProgress));
        } else if (stage instanceof FotaStage_15_WriteFlash) {
            int doneCount = FotaStage_15_WriteFlash.gTotalProgramCmdCount - totalCount;
            overallProgress = (int)(startPortion.Start +((float)(doneCount + progress)/FotaStage_15_WriteFlash.gTotalProgramCmdCount)*(startPortion.TotalProgress));
        } else {
            // Other stages scale progress/totalCount within their portion. For example, integrity
            // 5 of 10 gives 99 + 0.5*1 = 99.5, which becomes 99.
            overallProgress = (int)(startPortion.Start +((float)progress/totalCount)*(startPortion.TotalProgress));
        }

        gLogger.d(TAG, "over-all progress: " + overallProgress + ", " + stage.getClass().getSimpleName());

        // Progress reaches the app only while a transfer or dual commit is latched, so query and
        // reboot phases report nothing.
        if ((mActingDualAction == FotaDualActionEnum.StartFota) ||
            (mActingDualAction == FotaDualActionEnum.TwsCommit) ||
            (mActingSingleAciton == FotaSingleActionEnum.StartFota)) {
            gLorvevelFotaExListenerMgr.notifyProgressChanged(role, overallProgress);
        }
    }

    @Override
    protected void queryAfterConnected() {
        gLogger.d(TAG, "queryAfterConnected()");

        // An empty or null queue means no stages are running, so the device is queried again.
        if (mStagesQueue == null|| mStagesQueue.isEmpty()) {
            if (mIsTws) {
                queryDualFotaInfo();
            } else {
                querySingleFotaInfo();
            }
        } else {
            gLogger.d(TAG, "mStagesQueue is not empty");
            // Stages are still queued, so a 2000 ms response timer is armed instead of a new
            // query.
            startRspTimer(2000);
        }
    }

    void notifySingleAction() {
        gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);

        // A second query in the same run must not start a second transfer.
        if ((FotaSingleActionEnum.StartFota == mActingSingleAciton)) {
            return;
        }

        // A query after a commit is taken as the reboot that follows it. The files are cleared,
        // the action is reset so a new update can start later, and the app is told.
        if (mIsDoingCommit) {
            mIsDoingCommit = false;

            /* reset data for launching another FOTA later */
            mRightFilePath = null;
            mLeftFilePath = null;
            mRightBinayFile = null;
            mLeftBinayFile = null;
            mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
            return;
        }

        // The latch is set before the flash check, so a refused attempt still blocks further
        // starts until start() resets it.
        mActingSingleAciton = FotaSingleActionEnum.StartFota;
        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);

        if (!mIsFlashOperationAllowed) {
            return;
        }

        // The start waits 1000 ms on the main looper instead of running inside the state callback.
        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The path wins over the binary; if neither is set, nothing starts.
                if (mRightFilePath != null) {
                    startSingleFota(mRightFilePath, mFotaSingleSettings);
                } else if (mRightBinayFile != null) {
                    startSingleFota(mRightBinayFile, mFotaSingleSettings);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    void notifyDualAction(FotaDualActionEnum actionEnum) {
        gLogger.d(TAG, "notifyDualAction");
        gLogger.d(TAG, "actionEnum= " + actionEnum);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);

        // A repeated StartFota is ignored, but a different action replaces the latch.
        if ((FotaDualActionEnum.StartFota == mActingDualAction) && (FotaDualActionEnum.StartFota == actionEnum)) {
            return;
        }

        // A reboot after a commit is recognised only when the incoming action is StartFota.
        // TwsCommit and RoleSwitch go through even during a commit.
        if (mIsDoingCommit && (FotaDualActionEnum.StartFota == actionEnum)) {
            mIsDoingCommit = false;

            /* reset data for launching another FOTA later */
            mRightFilePath = null;
            mLeftFilePath = null;
            mRightBinayFile = null;
            mLeftBinayFile = null;
            mActingDualAction = FotaDualActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
            return;
        }

        mActingDualAction = actionEnum;
        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);

        if (!mIsFlashOperationAllowed) {
            return;
        }

        // Like the single case, the action runs 1000 ms later on the main looper.
        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (FotaDualActionEnum.StartFota == actionEnum) {

                    gLogger.d(TAG, "mIsAgentRightSide = " + mIsAgentRightSide);
                    // The first argument to startDualFota is the agent's image, so the agent's
                    // side decides the order.
                    if (mRightFilePath != null && mLeftFilePath != null) {
                        if (mIsAgentRightSide) {
                            startDualFota(mRightFilePath, mLeftFilePath, mFotaDualSettings);
                        } else {
                            startDualFota(mLeftFilePath, mRightFilePath, mFotaDualSettings);
                        }
                    } else if (mRightBinayFile != null && mLeftBinayFile != null) {
                        if (mIsAgentRightSide) {
                            startDualFota(mRightBinayFile, mLeftBinayFile, mFotaDualSettings);
                        } else {
                            startDualFota(mLeftBinayFile, mRightBinayFile, mFotaDualSettings);
                        }
                    } else {
                        gLogger.d(TAG, "Error: both FilePath and BinayFile are null");
                    }

                } else if (FotaDualActionEnum.TwsCommit == actionEnum) {
                    // On TwsCommit the partner is shown at 100 and transfer completion is
                    // reported; the commit itself begins with startCommitProcess.
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                    gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                } else if (FotaDualActionEnum.RoleSwitch == actionEnum) {
                    doRoleSwitch();
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Start is the offset into the 0–100 bar and TotalProgress is the stage's span; Start -1 means
     * the stage is not reported.
     */
    class StartPortion {
        public StartPortion(int _start, int _total) {
            Start= _start;
            TotalProgress = _total;
        }
        int Start;
        int TotalProgress;
    }

    /**
     * With more than one real erase command, erasing takes 0–15 and writing takes 15–99. Otherwise
     * writing spans 0–99 and the erase stage falls through to (-1, 0). Integrity checking always
     * fills the last 1.
     */
    StartPortion getStartPortion(ILorvevelFotaStage stage) {
        if (stage instanceof FotaStage_24_TwsErasePartition) {
            if (FotaStage_24_TwsErasePartition.gRealEraseCmdCount > 1) {
                return new StartPortion(0, 15);
            }
        } else if (stage instanceof FotaStage_25_TwsWriteFlash) {
            if (FotaStage_24_TwsErasePartition.gRealEraseCmdCount > 1) {
                return new StartPortion(15, 84);
            } else {
                return new StartPortion(0, 99);
            }
        } else if (stage instanceof FotaStage_00_CheckIntegrity) {
            return new StartPortion(99, 1);
        } else if (stage instanceof FotaStage_14_ErasePartition) {
            if (FotaStage_14_ErasePartition.gRealEraseCmdCount > 1) {
                return new StartPortion(0, 15);
            }
        } else if (stage instanceof FotaStage_15_WriteFlash) {
            if (FotaStage_14_ErasePartition.gRealEraseCmdCount > 1) {
                return new StartPortion(15, 84);
            } else {
                return new StartPortion(0, 99);
            }
        }
        // Any stage not listed above also gets (-1, 0).
        return new StartPortion(-1, 0);
    }

    /**
     * Registered with the base class in the constructor. Most callbacks are empty; errors,
     * interruption, low battery, agent side and RHO are passed on to the app.
     */
    LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener() {

        @Override
        public void onVersionReceived(byte hostId, String version) {
        }

        @Override
        public void onModelNameReceived(String modelNumber) {
        }

        @Override
        public void onBatteryStatusReceived(byte batteryStatus, int batteryPercentage) {
        }

        @Override
        public void onProgressUpdated(String message, int stageIndex, int agentTotal, int partnerTotal, int agentProgress, int partnerProgress) {
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum actionEnum) {
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum actionEnum) {
        }

        @Override
        public void notifyError(int bank, int error, String errorMsg) {
            // Only bank and error are forwarded; the app can turn the code into text with
            // findErrorMsg.
            gLorvevelFotaExListenerMgr.notifyError(bank, error);
        }

        @Override
        public void notifyInterrupted(String message) {
            // An interruption reaches the app as the INTERRUPTED error, and its message text is
            // not passed on.
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void notifyStatus(String status) {
        }

        @Override
        public void notifyStateEnum(byte state, String stateDescription) {
        }

        @Override
        public void notifyCompleted(String message) {
        }

        @Override
        public void notifyBatterLevelLow() {
            // Low battery is reported as the BATTERY_LOW error.
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.BATTERY_LOW);
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            // Kept so that a later dual start can order the images.
            mIsAgentRightSide = isRightSide;
            gLogger.d(TAG, "onAgentChannelReceived: mIsAgentRightSide = " + mIsAgentRightSide);
            gLorvevelFotaExListenerMgr.notifyAgentIsRight(mIsAgentRightSide);
        }

        @Override
        public void onRhoNotification(int reason) {
            gLorvevelFotaExListenerMgr.notifyRhoNotification(reason);
        }
    };

    /**
     * Only the RHO response, operation 93 with operate 3287, is handled. rawData must contain an
     * entry at responseIndex, which holds the reason byte.
     */
    @Override
    protected void checkRspForNotifyApp(byte[] rawData, int operation, int operate, int responseIndex) {
        // RHO response: operation 93, operate 3287
        if (operation == 93) {
            if (operate == 3287) {
                gLogger.d(TAG, "RHO resp: " + Converter.byte2HexStr(rawData));
                byte rsp_reason = rawData[responseIndex];
                // Uses the same app notification as onRhoNotification, so the app sees RHO events
                // from both paths.
                gLorvevelFotaExListenerMgr.notifyRhoNotification(rsp_reason);
            }
        }
    }

}
