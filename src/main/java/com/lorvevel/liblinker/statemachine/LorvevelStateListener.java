package com.lorvevel.liblinker.statemachine;

/**
 * What LorvevelStateMachine reports to the host that owns it.
 */
public interface LorvevelStateListener {
    void onConnected();

    void onInitialized();

    void onDisconnected();

    void onFailed(int error);

    void onWaitingConnectable();

    void onMtuChanged(int mtu);

    void onDataReceived(byte[] data);
}
