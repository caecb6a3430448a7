package com.lorvevel.liblinker.host;

/**
 * Link state of a host, as its state machine reports it.
 */
public interface HostStateListener {
    void onHostConnected();

    /**
     * The link is ready to carry data (GATT notifications enabled, SPP streams open).
     */
    void onHostInitialized();

    void onHostWaitingConnectable();

    void onHostDisconnected();

    void onHostError(int error);
}
