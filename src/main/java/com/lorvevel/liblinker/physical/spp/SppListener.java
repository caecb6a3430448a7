package com.lorvevel.liblinker.physical.spp;

/**
 * Events of an SPP link, fanned out by SppListenerMgr.
 */
public interface SppListener {
    void onSppConnected();

    void onSppInitialized();

    void onSppDisconnected();

    void onSppDataReceived(byte[] data);

    void onSppError(int error);

    void onSppWaitingReady();

    void onSppReadyToReconnect();
}
