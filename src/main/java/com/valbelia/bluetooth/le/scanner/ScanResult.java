/*
 * Bundles one scan hit and makes it Parcelable. Only the raw record bytes are written;
 * createFromParcel parses them again with ScanRecord.parseFromBytes. Reading must take device,
 * bytes, rssi and timestamp in the same order writeToParcel writes them.
 */
package com.valbelia.bluetooth.le.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen by a scan: the device, its parsed record, the signal strength and when
 * it was seen (SystemClock.elapsedRealtimeNanos).
 */
public class ScanResult implements Parcelable {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    private final long timestampNanos;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampNanos) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The device is written first and must be non-null, since writeToParcel is called on it
        // directly.
        device.writeToParcel(dest, flags);
        // A missing record is written as a null array. createByteArray reads that back as null,
        // and parseFromBytes then returns null.
        dest.writeByteArray(scanRecord != null ? scanRecord.getBytes() : null);
        dest.writeInt(rssi);
        dest.writeLong(timestampNanos);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            BluetoothDevice device = BluetoothDevice.CREATOR.createFromParcel(source);
            ScanRecord scanRecord = ScanRecord.parseFromBytes(source.createByteArray());
            // Java evaluates arguments left to right, so rssi is read before the timestamp,
            // matching the write order.
            return new ScanResult(device, scanRecord, source.readInt(), source.readLong());
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
