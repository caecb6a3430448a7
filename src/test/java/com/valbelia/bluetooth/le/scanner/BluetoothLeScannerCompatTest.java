package com.valbelia.bluetooth.le.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import com.valbelia.bluetooth.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeScannerCompatTest {
    /**
     * The 16-bit 0xFEA0 expanded on the Bluetooth base UUID, as the record parser reports it.
     */
    private static final ParcelUuid FEA0 = ParcelUuid.fromString("0000fea0-0000-1000-8000-00805f9b34fb");

    /**
     * Keeps every delivered result so the counts and contents can be checked.
     */
    private static class Results extends ScanCallback {
        final List<ScanResult> results = new ArrayList<>();

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            results.add(result);
        }
    }

    private static List<ScanFilter> filter(ScanFilter.Builder builder) {
        return Collections.singletonList(builder.build());
    }

    @Test
    public void scanFindsTheAdvertisingWatchThroughTheFilters() {
        StandInWatch watch = new StandInWatch("C0:FF:EE:00:00:01", "Watch");
        ScanSettings settings = new ScanSettings.Builder().setLegacy(false).setScanMode(2).build();
        Results byService = new Results(), byMaker = new Results(), byOtherName = new Results();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(filter(new ScanFilter.Builder().setServiceUuid(FEA0)), settings, byService);
        scanner.startScan(filter(new ScanFilter.Builder().setManufacturerData(86, null)), settings, byMaker);
        // A name filter the advertisement does not match, so this scan must get nothing.
        scanner.startScan(filter(new ScanFilter.Builder().setDeviceName("DfuTarg")), settings, byOtherName);

        watch.advertise();

        assertEquals(1, byService.results.size());
        assertEquals(1, byMaker.results.size());
        assertTrue(byOtherName.results.isEmpty());
        ScanResult result = byService.results.get(0);
        assertEquals(watch.getDevice(), result.getDevice());
        ScanRecord record = result.getScanRecord();
        assertEquals("Watch", record.getDeviceName());
        assertEquals(Collections.singletonList(FEA0), record.getServiceUuids());
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 0, 1}, record.getManufacturerSpecificData(86));
        // The parsed record keeps the exact advertised bytes.
        assertArrayEquals(watch.advertisement(), record.getBytes());

        // After stopping, the second advertisement reaches only the scans still running, so
        // byService stays at 1 while byMaker reaches 2.
        scanner.stopScan(byService);
        watch.advertise();
        assertEquals(1, byService.results.size());
        assertEquals(2, byMaker.results.size());
    }

    @Test
    public void parseReadsLongUuidsAndStopsAtATruncatedStructure() {
        // A 17-byte structure of type 0x07 holding one 128-bit UUID, stored low byte first, so
        // reversed it reads C3E6FEA0-...; then a structure claiming length 9 and type 0xFF with
        // only one byte left.
        byte[] record = {
            17, 0x07, 0x6A, (byte) 0xDF, 0x23, (byte) 0xC2, (byte) 0x99, (byte) 0xBE, 0x00, (byte) 0x80,
            0x00, 0x10, 0x66, (byte) 0xE9, (byte) 0xA0, (byte) 0xFE, (byte) 0xE6, (byte) 0xC3,
            9, (byte) 0xFF, 0x01};
        ScanRecord parsed = ScanRecord.parseFromBytes(record);

        assertEquals(Collections.singletonList(ParcelUuid.fromString("C3E6FEA0-E966-1000-8000-BE99C223DF6A")),
            parsed.getServiceUuids());
        // The truncated structure yields no manufacturer data while the UUID before it is kept.
        assertEquals(null, parsed.getManufacturerSpecificData(1));
    }
}
