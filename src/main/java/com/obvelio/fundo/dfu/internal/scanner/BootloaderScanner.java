/*
 * Runs one BLE scan and blocks the caller until a matching device is seen or the time runs out.
 * The scan callback stores the first match under mLock and wakes the waiting thread; searchUsing
 * then stops the scan and returns that match.
 */
package com.obvelio.fundo.dfu.internal.scanner;

import android.os.SystemClock;

import com.obvelio.fundo.dfu.DfuDeviceSelector;
import com.valbelia.bluetooth.le.scanner.BluetoothLeScannerCompat;
import com.valbelia.bluetooth.le.scanner.ScanCallback;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.valbelia.bluetooth.le.scanner.ScanSettings;

import java.util.List;

/**
 * Scans for the device under either of its two addresses, or for one the selector accepts.
 */
public class BootloaderScanner {
    private static final int SCAN_MODE_LOW_LATENCY = 2;

    private final String mDeviceAddress;
    private final String mDeviceAddressIncremented;
    private final Object mLock = new Object();
    /**
     * Only the first match is stored, and it is written and read under mLock.
     */
    private ScanResult mResult;

    BootloaderScanner(final String deviceAddress, final String deviceAddressIncremented) {
        mDeviceAddress = deviceAddress;
        mDeviceAddressIncremented = deviceAddressIncremented;
    }

    /**
     * @return the first device found within timeout ms, or null
     */
    public ScanResult searchUsing(final DfuDeviceSelector selector, final long timeout) {
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                final String address = result.getDevice().getAddress();
                // Addresses are compared ignoring case. The selector is asked only when neither
                // address matches.
                if (address.equalsIgnoreCase(mDeviceAddress) || address.equalsIgnoreCase(mDeviceAddressIncremented)
                        || selector.matches(result)) {
                    synchronized (mLock) {
                        if (mResult == null) {
                            mResult = result;
                            mLock.notifyAll();
                        }
                    }
                }
            }

            @Override
            public void onBatchScanResults(final List<ScanResult> results) {
                for (final ScanResult result : results) {
                    // Batch results go through the same path one by one, with callback type 0.
                    onScanResult(0, result);
                }
            }
        };
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        try {
            // No filters are passed, so every advertiser is reported and matching happens in the
            // callback.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(SCAN_MODE_LOW_LATENCY).build(), callback);
        } catch (final IllegalStateException e) {
            // Bluetooth is off
            return null;
        }
        final long waitTill = SystemClock.elapsedRealtime() + timeout;
        try {
            synchronized (mLock) {
                long t;
                // The remaining time is recomputed on each wake, so spurious wakeups do not
                // stretch the timeout. A timeout of 0 or less skips the wait.
                while (mResult == null && (t = SystemClock.elapsedRealtime()) < waitTill) {
                    mLock.wait(waitTill - t);
                }
            }
        } catch (final InterruptedException e) {
            // the scan ends with what was found
        }
        // The scan is stopped on every path that started it, including an interrupted wait.
        scanner.stopScan(callback);
        return mResult;
    }
}
