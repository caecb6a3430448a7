/*
 * Stages are interchangeable to the caller: it pairs each incoming reply with a stage through
 * isExpectedResp before handleResp parses it, drains outgoing commands through the queue methods,
 * and reads completion, error, progress counts and the skip choice to decide what runs next.
 */
package com.lorvevel.libfota.stage;

import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;

import java.util.LinkedList;

/**
 * One step of a FOTA run, as the manager drives it: started, fed the device's replies, asked
 * whether it is done and which later stages it lets the manager skip.
 */
public interface ILorvevelFotaStage {

    /**
     * Which group of later stages a finished stage found unneeded.
     */
    enum SKIP_TYPE {
        None,
        All_stages,
        Compare_stages,
        CompareErase_stages,
        Erase_stages,
        Program_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages,
    }

    void start();

    void stop();

    boolean isStopped();

    /**
     * Takes the type before the packet, while handleResp takes the packet before the type; keep
     * the order straight when forwarding a reply.
     */
    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean isErrorOccurred();

    boolean isCompleted();

    FotaStageEnum getFotaStageIndex();

    FotaErrorEnum getErrorCode();

    String getErrorMsg();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    SKIP_TYPE getSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType);

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    void pollCmdQueue();

    /**
     * Sends again, from the start of the window, the commands that have no successful reply yet.
     */
    void prePoolCmdQueue();

    int getRespType();

    boolean isRetryUpToLimit();
}
