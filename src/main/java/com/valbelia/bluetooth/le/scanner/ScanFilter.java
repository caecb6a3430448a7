/*
 * Holds the match criteria for a scan as final, package-visible fields. They are filled once
 * through the nested Builder's chained setters and build(), and the filter has no setters of its
 * own.
 */
package com.valbelia.bluetooth.le.scanner;

import android.os.ParcelUuid;

/**
 * What an advertisement must hold to be reported: a service UUID, a device name, or manufacturer
 * data under an id. Manufacturer data given as null matches any data under that id.
 */
public class ScanFilter {
    final ParcelUuid serviceUuid;
    final String deviceName;
    final int manufacturerId;
    final byte[] manufacturerData;

    private ScanFilter(ParcelUuid serviceUuid, String deviceName, int manufacturerId, byte[] manufacturerData) {
        this.serviceUuid = serviceUuid;
        this.deviceName = deviceName;
        this.manufacturerId = manufacturerId;
        this.manufacturerData = manufacturerData;
    }

    public static final class Builder {
        private ParcelUuid serviceUuid;
        private String deviceName;
        /**
         * -1 means no manufacturer id was set. Ids read by ScanRecord are 16 bits, so they range
         * from 0 to 65535 and never collide with -1.
         */
        private int manufacturerId = -1;
        private byte[] manufacturerData;

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        /**
         * Id and data are always set together. The array is kept by reference, not copied, so
         * changing it after build() changes the filter too.
         */
        public Builder setManufacturerData(int manufacturerId, byte[] manufacturerData) {
            this.manufacturerId = manufacturerId;
            this.manufacturerData = manufacturerData;
            return this;
        }

        /**
         * Unset fields stay null, or -1 for the id. Each call returns a new filter from the
         * builder's current values.
         */
        public ScanFilter build() {
            return new ScanFilter(serviceUuid, deviceName, manufacturerId, manufacturerData);
        }
    }
}
