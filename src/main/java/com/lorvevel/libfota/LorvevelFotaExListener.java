/*
 * Callbacks for update events: per-role progress, completion, failure codes, transfer end, reboot,
 * RHO data and an agent-channel flag.
 */
package com.lorvevel.libfota;

public interface LorvevelFotaExListener {
    void onProgressChanged(int ratio, int progress);
    void onCompleted();
    void onFailed(int stageEnum, int errorEnum);
    void onTransferCompleted();
    void onRhoNotification(int data);
    void onDeviceRebooted();
    void onAgentChannelReceived(boolean isAgent);
}
