/*
 * Callback contract for app-side update events: progress, completion, errors, interruption, stage
 * bytes, role switching, battery, model name, firmware version and available actions.
 */
package com.lorvevel.libfota;

import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;

public interface LorvevelFotaListener {
    /**
     * The manager fills these parameters by position, so slot order, not names, decides which
     * value lands where.
     */
    void onProgressUpdated(String addr, int e1, int e2, int ratio, int isContinue, int total);
    void notifyCompleted(String addr);
    void notifyError(int stageEnum, int errorEnum, String addr);

    void notifyInterrupted(String addr);
    void notifyStatus(String addr);
    void notifyStateEnum(byte state, String addr);

    /**
     * Receives a sign-extended state byte from the manager.
     */
    void onRhoNotification(int fota_state);
    void onAgentChannelReceived(boolean isAgent);

    /**
     * Check low battery
     */
    void notifyBatterLevelLow();

    void onAvailableDualActionUpdated(FotaDualActionEnum availableAction);
    void onAvailableSingleActionUpdated(FotaSingleActionEnum availableAction);
    void onBatteryStatusReceived(byte battery_status,int battLevel);
    void onModelNameReceived(String model_name);
    void onVersionReceived(byte agent_or_partner,String fw_version);
}
