/*
 * Defines empty default hooks for single results, batches and failures, so a subclass overrides
 * only those it needs.
 */
package com.valbelia.bluetooth.le.scanner;

import java.util.List;

/**
 * Receives the results of a scan started with BluetoothLeScannerCompat, on the main thread.
 */
public abstract class ScanCallback {

    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onBatchScanResults(List<ScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }
}
