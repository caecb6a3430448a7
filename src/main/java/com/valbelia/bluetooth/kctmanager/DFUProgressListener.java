/*
 * Connects the DFU library's DfuProgressListener to the app's IDFUProgressCallback by passing each
 * event unchanged to the single callback given at construction. Each method calls the callback
 * directly, so the app's code runs on whatever thread the DFU library reports from, and events
 * arrive in the library's own order.
 */
package com.valbelia.bluetooth.kctmanager;

import com.obvelio.fundo.dfu.DfuProgressListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

/**
 * Hands the DFU progress on to the callback registered with KCTBluetoothManager.
 */
public class DFUProgressListener implements DfuProgressListener {
    /**
     * Not checked for null. A null callback makes the first event throw NullPointerException.
     */
    private final IDFUProgressCallback mCallback;

    public DFUProgressListener(IDFUProgressCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        mCallback.onDeviceConnecting(deviceAddress);
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        mCallback.onDeviceConnected(deviceAddress);
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        mCallback.onDfuProcessStarting(deviceAddress);
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        mCallback.onDfuProcessStarted(deviceAddress);
    }

    @Override
    public void onDfuModeAddress(String deviceAddress, String dfuModeAddress) {
        mCallback.onDfuModeAddress(deviceAddress, dfuModeAddress);
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        mCallback.onEnablingDfuMode(deviceAddress);
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        // All six progress values pass through exactly as received. Nothing here scales them or
        // limits how often they are sent.
        mCallback.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        mCallback.onFirmwareValidating(deviceAddress);
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        mCallback.onDeviceDisconnecting(deviceAddress);
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        mCallback.onDeviceDisconnected(deviceAddress);
    }

    @Override
    public void onRebooting(String deviceAddress, long maxTimeoutMillis) {
        mCallback.onRebooting(deviceAddress, maxTimeoutMillis);
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        mCallback.onDfuCompleted(deviceAddress);
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        mCallback.onDfuAborted(deviceAddress);
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        // The error code, type and message go through untouched, so their meaning is the DFU
        // library's.
        mCallback.onError(deviceAddress, error, errorType, message);
    }
}
