/*
 * Mirrors the platform's three scan callbacks, with the SDK's BluetoothLeDevice in place of
 * platform results.
 */
package com.valbelia.bluetooth.callback;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

import java.util.List;

/**
 * Scan results of KCTBluetoothManager.startScan, already filtered to devices the SDK knows.
 */
public interface ScanCallback {
    void onScanResult(int callbackType, BluetoothLeDevice device);

    void onBatchScanResults(List<BluetoothLeDevice> devices);

    void onScanFailed(int errorCode);
}
