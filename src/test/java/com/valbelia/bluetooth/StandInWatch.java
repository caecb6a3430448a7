/*
 * Stands in for the watch in Robolectric tests by hooking the shadowed Bluetooth stack at three
 * points: a scan result pushed into the LE scanner, a GATT connection interceptor that runs
 * accept(), and a Recorder callback placed in front of the app's own GATT callback. accept()
 * builds the service and swaps in the Recorder; from then on every write to TX is copied into
 * written and, if it parses as a FunDo request with a registered answer, a reply is posted to the
 * main looper and notified through send(). The connection fields stay null until the app connects,
 * so isConnected(), send(), failWrites() and dropLink() only work after that.
 */
package com.valbelia.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SyncPkt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test support, not a test: a stand-in for the watch at the Bluetooth boundary, over Robolectric's
 * Bluetooth shadows (the app's start command runs under Robolectric too, so any run can use it).
 * It advertises (a scan result with the FunDo service UUID 0xFEA0 and its MAC address in the
 * manufacturer data, as the app's scan filters look for), accepts the GATT connection, exposes the
 * FunDo service C3E6FEA0 with the characteristic the app writes (C3E6FEA2) and the one it is
 * notified on (C3E6FEA1), records every value the app writes, and notifies the bytes a run or a
 * test hands to send(). It answers nothing by itself but the requests a test sets answers for.
 * Making one switches the phone's Bluetooth on and grants the app the Bluetooth permissions.
 */
public class StandInWatch {
    public static final UUID SERVICE_UUID = UUID.fromString("C3E6FEA0-E966-1000-8000-BE99C223DF6A");
    /** Notified by the watch. */
    public static final UUID RX_CHAR_UUID = UUID.fromString("C3E6FEA1-E966-1000-8000-BE99C223DF6A");
    /** Written by the app. */
    public static final UUID TX_CHAR_UUID = UUID.fromString("C3E6FEA2-E966-1000-8000-BE99C223DF6A");
    /**
     * The descriptor the app writes to switch RX notifications on; Recorder watches writes to it
     * to set notificationsEnabled.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Written little-endian into the advertisement, so it appears as 0xA0 then 0xFE.
     */
    private static final int ADVERTISED_SERVICE_16 = 0xFEA0;
    /**
     * Written as two little-endian bytes, 0x56 then 0x00, ahead of the six MAC bytes.
     */
    private static final int MANUFACTURER_ID = 86;

    private final BluetoothDevice device;
    private final String name;
    /**
     * Only ever appended to, never cleared, so callers can remember its size and look only at what
     * came after it.
     */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * The connection fields below are set in accept() and stay null until the app first connects.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private boolean notificationsEnabled;
    /**
     * Keyed "cmd:key:syncId", for example "10:160:3"; a later answer() with the same three values
     * replaces the earlier one.
     */
    private final Map<String, FunDoPkt.Builder> answers = new HashMap<>();

    public StandInWatch(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        this.name = name;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // From here on, the app's connectGatt to this device runs accept() instead of a real
        // connection.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertisement: flags, the 16 bit service UUID, the name, the MAC as manufacturer data. */
    public byte[] advertisement() {
        // Each advertising structure is its length (type byte plus data), its type, then its data;
        // flags are length 2, type 0x01, value 0x06.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        // Service UUID list: length 3, type 0x03, then 0xFEA0 low byte first, giving 0xA0, 0xFE.
        out.write(3);
        out.write(0x03);
        out.write(ADVERTISED_SERVICE_16 & 0xFF);
        out.write(ADVERTISED_SERVICE_16 >> 8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // One more than the name's UTF-8 length to count the type byte; "Watch" gives 6.
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        // Type byte, two id bytes and six MAC bytes: 9.
        out.write(1 + 2 + 6);
        out.write(0xFF);
        out.write(MANUFACTURER_ID & 0xFF);
        out.write(MANUFACTURER_ID >> 8);
        // Each colon-separated hex pair becomes one byte in order, so "C0:FF:EE:00:00:01" gives C0
        // FF EE 00 00 01.
        for (String part : device.getAddress().split(":")) {
            out.write(Integer.parseInt(part, 16));
        }
        return out.toByteArray();
    }

    /** Shows up in the scans running now and in those started later. */
    public void advertise() {
        // A fixed RSSI of -50 and the current elapsed time as the timestamp.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
            SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Stored on the scanner for scans started later; the loop below delivers it to scans
        // already running.
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() == null) continue;
            // A scan with no filters takes every result; otherwise one matching filter is enough.
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) matches |= filter.matches(result);
            if (matches) scan.scanCallback().onScanResult(1 /* CALLBACK_TYPE_ALL_MATCHES */, result);
        }
    }

    public boolean isConnected() {
        // False before any connection, since gatt is still null.
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** What the app wrote to the watch, each value as it was written. */
    public List<byte[]> getWritten() {
        // The live list, not a copy, so it keeps growing as the app writes.
        return written;
    }

    /** The app has enabled the notifications of the RX characteristic. */
    public boolean isNotificationEnabled() {
        return notificationsEnabled;
    }

    /** Notifies the bytes on the RX characteristic. */
    public void send(byte[] value) {
        // Both a connection and an RX notification enable from the app are required, as on a real
        // link.
        if (!isConnected() || !notificationsEnabled) throw new IllegalStateException("notifications not enabled");
        rx.setValue(value);
        // The value goes to the app's callback through the overload that carries the bytes,
        // besides being set on rx.
        appCallback.onCharacteristicChanged(gatt, rx, value);
    }

    /**
     * From now on answers the app's request of the command and request key with one packet of the
     * command, key and payload, under the request's sequence number. syncId: for a history sync
     * (0x0A, 0xA0) the type asked (the first byte of its value), else -1.
     */
    public void answer(int cmd, int requestKey, int syncId, int key, byte[] payload) {
        // The sequence number is not fixed here; it is copied from each matching request when the
        // reply is built.
        answers.put(cmd + ":" + requestKey + ":" + syncId, new FunDoPkt.Builder().setCmd(cmd).setKey(key).setValue(payload));
    }

    private void answer(byte[] written) {
        // Writes that looksLikeFunDoPkt rejects are recorded but never answered.
        if (!FunDoPkt.looksLikeFunDoPkt(written)) return;
        FunDoPkt request = FunDoPkt.Factory.valueOf(written);
        // Only a history sync with a payload uses its first byte as the third key part; e.g. cmd
        // 0x0A, key 0xA0, payload {3} looks up "10:160:3", any other request uses -1.
        boolean historySync = request.getCmd() == SyncPkt.CMD && request.getKey() == SyncPkt.KEY_SYNC_HISTORY_REQ && request.getPayload().length > 0;
        FunDoPkt.Builder answer = answers.get(request.getCmd() + ":" + request.getKey() + ":" + (historySync ? request.getPayload()[0] & 0xFF : -1));
        if (answer != null) {
            // setSeq changes the stored builder, so every reply carries the seq of the request
            // that triggered it.
            byte[] reply = answer.setSeq(request.getSeq()).getBytes();
            // Posted rather than sent at once, so the reply leaves when the main looper next runs
            // and not from inside the write callback chain.
            new Handler(Looper.getMainLooper()).post(() -> send(reply));
        }
    }

    /** The app's writes fail from now on with the given status (0: succeed again). */
    public void failWrites(int status) {
        // Works only after a connection, since it acts on the shadow of gatt.
        shadowOf(gatt).setWriteCharacteristicResult(status);
    }

    /** The watch drops the link. */
    public void dropLink() {
        // The disconnection goes through the Recorder to the app's callback like any state change.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.gatt = gatt;
        this.appCallback = shadow.getGattCallback();
        // Reset on every connection, so after a reconnect the app must enable notifications again
        // before send() works.
        this.notificationsEnabled = false;
        // Swapped in before any event is notified, so every write and descriptor write passes the
        // Recorder first.
        shadow.setGattCallback(new Recorder(appCallback));

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client configuration descriptor on RX lets the app enable notifications the way
        // onDescriptorWrite expects.
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        // Notified last, so the service is already discoverable when the app reacts to the
        // connection.
        shadow.notifyConnection(device.getAddress());
    }

    /** Sits between the phone's GATT client and the app's callback and records the writes. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * The callbacks below pass each event to the app's callback unchanged; only the two write
         * callbacks also record.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Compared by identity with the characteristic made in accept(), so writes to any
            // other characteristic are passed on unrecorded.
            if (characteristic == tx) {
                // Stored as a copy, so the recorded entry does not share the array the
                // characteristic holds.
                written.add(characteristic.getValue().clone());
                answer(characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == rx) {
                // True only for exactly the enable-notification value; disabling, or any other
                // value, sets it false.
                notificationsEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
