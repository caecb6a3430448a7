/*
 * Receives the events DfuServiceListenerHelper derives from the service broadcasts: one method per
 * progress state, onProgressChanged for percent values and onError for error broadcasts.
 */
package com.obvelio.fundo.dfu;

/**
 * Progress and result of an update, as DfuServiceListenerHelper hands them on (on the main thread).
 */
public interface DfuProgressListener {

    void onDeviceConnecting(String deviceAddress);

    /**
     * Called together with onDfuProcessStarting, just before it, when the starting state arrives.
     */
    void onDeviceConnected(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    /**
     * Called before onProgressChanged on the first percent after a state, or on the first
     * broadcast seen for the address.
     */
    void onDfuProcessStarted(String deviceAddress);

    /**
     * The device will come back in DFU mode under dfuModeAddress.
     */
    void onDfuModeAddress(String deviceAddress, String dfuModeAddress);

    void onEnablingDfuMode(String deviceAddress);

    /**
     * @param percent     progress of the current part, 0..100
     * @param speed       current speed in bytes per millisecond
     * @param avgSpeed    average speed of the part in bytes per millisecond
     * @param currentPart the part being sent, from 1
     * @param partsTotal  number of parts
     */
    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    /**
     * Called right before onDfuCompleted or onDfuAborted; no state of its own triggers it.
     */
    void onDeviceDisconnected(String deviceAddress);

    /**
     * The device installs the firmware and restarts, which may take up to maxTimeoutMillis.
     */
    void onRebooting(String deviceAddress, long maxTimeoutMillis);

    void onDfuCompleted(String deviceAddress);

    /**
     * No more events follow for the address; its tracked progress is cleared.
     */
    void onDfuAborted(String deviceAddress);

    /**
     * @param error     the error number (a GATT status for connection and communication errors)
     * @param errorType {@link DfuBaseService#ERROR_TYPE_OTHER}, {@link DfuBaseService#ERROR_TYPE_COMMUNICATION_STATE}
     *                  or {@link DfuBaseService#ERROR_TYPE_COMMUNICATION}
     */
    void onError(String deviceAddress, int error, int errorType, String message);
}
