/*
 * Carries a scan mode and a legacy flag, set through the Builder and fixed once built.
 */
package com.valbelia.bluetooth.le.scanner;

/**
 * Scan parameters; the scan modes are those of android.bluetooth.le.ScanSettings
 * (-1 opportunistic, 0 low power, 1 balanced, 2 low latency).
 */
public class ScanSettings {
    final int scanMode;
    /**
     * Read only within this package, since there is no getter.
     */
    final boolean legacy;

    private ScanSettings(int scanMode, boolean legacy) {
        this.scanMode = scanMode;
        this.legacy = legacy;
    }

    public int getScanMode() {
        return scanMode;
    }

    public static final class Builder {
        /**
         * Defaults are mode 0 (low power) with legacy reports only.
         */
        private int scanMode = 0;
        private boolean legacy = true;

        public Builder setScanMode(int scanMode) {
            // There is no range check; any int is stored as given.
            this.scanMode = scanMode;
            return this;
        }

        /** false: extended advertisements are reported too (Android 8 and up). */
        public Builder setLegacy(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode, legacy);
        }
    }
}
