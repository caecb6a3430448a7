/*
 * Adapts the platform BLE scanner to this package's ScanFilter, ScanSettings, ScanCallback and
 * ScanResult types. startScan converts filters and settings to platform ones and wraps the app's
 * callback in a PlatformCallback. The map from app callback to wrapper is the shared state that
 * lets stopScan hand the platform the same object later. Results come back through fromPlatform,
 * which parses the raw advertising bytes again into this package's ScanRecord.
 */
package com.valbelia.bluetooth.le.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans with the platform's android.bluetooth.le.BluetoothLeScanner and reports the results as
 * this package's types.
 */
public class BluetoothLeScannerCompat {
    private static BluetoothLeScannerCompat instance;

    /**
     * Guarded by synchronizing on the map itself. It holds one entry per running scan, keyed by
     * the app's callback, so one callback cannot start two scans at once.
     */
    private final Map<ScanCallback, android.bluetooth.le.ScanCallback> callbacks = new HashMap<>();

    public static synchronized BluetoothLeScannerCompat getScanner() {
        if (instance == null) {
            instance = new BluetoothLeScannerCompat();
        }
        return instance;
    }

    private BluetoothLeScannerCompat() {
    }

    /**
     * @throws IllegalStateException    when Bluetooth is off
     * @throws IllegalArgumentException when a scan runs already with this callback
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        BluetoothLeScanner scanner = getPlatformScanner();
        // Checked before anything is recorded, so a scan that fails because Bluetooth is off
        // leaves no entry behind.
        if (scanner == null) throw new IllegalStateException("Bluetooth is off");
        android.bluetooth.le.ScanCallback platformCallback = new PlatformCallback(callback);
        synchronized (callbacks) {
            if (callbacks.containsKey(callback)) {
                throw new IllegalArgumentException("scanner already started with given callback");
            }
            callbacks.put(callback, platformCallback);
        }
        // Runs outside the lock, so the platform call does not hold up other threads that are
        // starting or stopping scans.
        scanner.startScan(toPlatformFilters(filters), toPlatformSettings(settings), platformCallback);
    }

    public void stopScan(ScanCallback callback) {
        android.bluetooth.le.ScanCallback platformCallback;
        synchronized (callbacks) {
            // The entry is removed first, so a second stopScan with the same callback does
            // nothing.
            platformCallback = callbacks.remove(callback);
        }
        BluetoothLeScanner scanner = getPlatformScanner();
        // An unknown callback or an adapter that is already off is skipped quietly. The entry is
        // gone either way, so the callback can start a new scan.
        if (platformCallback != null && scanner != null) {
            scanner.stopScan(platformCallback);
        }
    }

    private static BluetoothLeScanner getPlatformScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner gives null while Bluetooth is off, and a device with no adapter
        // gives null too. startScan treats both as Bluetooth being off.
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    private static List<android.bluetooth.le.ScanFilter> toPlatformFilters(List<ScanFilter> filters) {
        // A null list reaches the platform as null, which means scanning with no filter.
        if (filters == null) return null;
        List<android.bluetooth.le.ScanFilter> list = new ArrayList<>();
        for (ScanFilter filter : filters) {
            android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder();
            if (filter.serviceUuid != null) builder.setServiceUuid(filter.serviceUuid);
            if (filter.deviceName != null) builder.setDeviceName(filter.deviceName);
            // A negative manufacturerId leaves manufacturer data out of the filter.
            if (filter.manufacturerId >= 0) {
                // empty data: any data under the id
                builder.setManufacturerData(filter.manufacturerId,
                    filter.manufacturerData != null ? filter.manufacturerData : new byte[0]);
            }
            list.add(builder.build());
        }
        return list;
    }

    private static android.bluetooth.le.ScanSettings toPlatformSettings(ScanSettings settings) {
        android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();
        // A null settings object gives the platform's default settings.
        if (settings != null) {
            builder.setScanMode(settings.scanMode);
            // setLegacy exists only from Android 8.0 (API 26). Older versions take the default
            // scan type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setLegacy(settings.legacy);
        }
        return builder.build();
    }

    private static ScanResult fromPlatform(android.bluetooth.le.ScanResult result) {
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        // Only the raw record bytes are kept, and this package's ScanRecord parses them again. A
        // missing record passes null to parseFromBytes.
        return new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(record != null ? record.getBytes() : null),
            result.getRssi(), result.getTimestampNanos());
    }

    /**
     * Runs on the platform's callback thread and calls the app's callback directly on it.
     */
    private static class PlatformCallback extends android.bluetooth.le.ScanCallback {
        private final ScanCallback callback;

        PlatformCallback(ScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            callback.onScanResult(callbackType, fromPlatform(result));
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            List<ScanResult> list = new ArrayList<>();
            // Each batch result goes through fromPlatform, keeping the batch order.
            for (android.bluetooth.le.ScanResult result : results) {
                list.add(fromPlatform(result));
            }
            callback.onBatchScanResults(list);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }
    }
}
