/*
 * Emulates the FOTA watch behind Robolectric's BluetoothGatt shadow. Each connection to the
 * address is intercepted: the app's callback is saved, mWatchSide replaces it, and the race
 * service is published. Bytes the app writes to TX are gathered by received into whole frames,
 * which command handles against flash and state before posting a notification reply. Every other
 * GATT callback is passed straight on to the app. Replies and the restart after a commit are
 * posted to the main looper, so they only arrive while the test runs that looper.
 */
package com.lorvevel.libfota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test stand-in for the watch at the BluetoothGatt boundary (Robolectric's BluetoothGatt shadow):
 * it offers the race GATT service, reads the race commands the phone writes to TX, acts on a flash
 * and a FOTA state of its own, and answers each client on its RX with notifications, posted to the
 * main looper. It restarts (drops every link) a moment after a commit.
 */
public class RaceWatchStandIn {
    /**
     * Device addresses map to flash indexes by subtracting PARTITION_ADDR, so 0x00101000 maps to
     * flash[0x1000]; 0x1C04 reports both values.
     */
    static final int PARTITION_ADDR = 0x00100000;
    static final int PARTITION_SIZE = 0x10000;

    /**
     * Starts as 64K of zeros; tests may preload it and compare it afterwards.
     */
    public final byte[] flash = new byte[PARTITION_SIZE];
    /**
     * One entry for each handled frame, in arrival order.
     */
    final List<Integer> receivedIds = new ArrayList<>();
    /**
     * Starts at 0xFFFF; 0x1C06 writes it and 0x1C05 reports it.
     */
    volatile int state = 0xFFFF;
    /** a command with this race id is answered with status 1 */
    public volatile int failRaceId = -1;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Holds the tail of a frame that has not fully arrived yet.
     */
    private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();
    /** the app's callback of each client connected */
    private final Map<BluetoothGatt, BluetoothGattCallback> mPhones = new ConcurrentHashMap<>();

    public RaceWatchStandIn(Context ctx, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // The app's callback is saved before the swap, so mWatchSide can forward to the right
            // client.
            mPhones.put(gatt, shadowOf(gatt).getGattCallback());
            shadowOf(gatt).setGattCallback(mWatchSide);

            BluetoothGattService service = new BluetoothGattService(UuidTable.LORVEVEL_GATT_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UuidTable.LORVEVEL_GATT_TX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UuidTable.LORVEVEL_GATT_RX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // The RX characteristic carries a descriptor so that the app can enable notifications
            // on it.
            notify.addDescriptor(new BluetoothGattDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);

            BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            // The connection is reported through the main looper rather than from inside
            // connectGatt.
            mMain.post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    /** The race ids received, a run of one id counted once. */
    synchronized List<Integer> commandOrder() {
        List<Integer> order = new ArrayList<>();
        for (int id : receivedIds) {
            // [0x1C06, 0x1C06, 0x0402, 0x1C06] becomes [0x1C06, 0x0402, 0x1C06].
            if (order.isEmpty() || order.get(order.size() - 1) != id) {
                order.add(id);
            }
        }
        return order;
    }

    private final BluetoothGattCallback mWatchSide = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhones.get(gatt).onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhones.get(gatt).onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mPhones.get(gatt).onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhones.get(gatt).onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The frame is handled, and its reply posted, before the app sees its write confirmed.
            received(gatt, characteristic.getValue());
            mPhones.get(gatt).onCharacteristicWrite(gatt, characteristic, status);
        }
    };

    private synchronized void received(BluetoothGatt gatt, byte[] chunk) {
        mRx.write(chunk, 0, chunk.length);
        byte[] buf = mRx.toByteArray();
        int end = 0;
        while (buf.length - end >= 6) {
            // Frame length is the 16-bit value in bytes 2 and 3 (byte 3 as the high byte) plus 4
            // header bytes, so a header of 05 5A 04 00 gives 8. At least 6 bytes are needed before
            // the id can be read.
            int len = 4 + Converter.bytesToU16(buf[end + 3], buf[end + 2]);
            if (buf.length - end < len) {
                break;
            }
            command(gatt, Arrays.copyOfRange(buf, end, end + len));
            end += len;
        }
        // Whole frames have been consumed; only the incomplete rest is kept for the next write.
        mRx.reset();
        mRx.write(buf, end, buf.length - end);
    }

    private void command(BluetoothGatt gatt, byte[] cmd) {
        // The race id is in bytes 4 and 5, with byte 5 high, and the payload starts at byte 6.
        int id = Converter.bytesToU16(cmd[5], cmd[4]);
        byte[] p = Arrays.copyOfRange(cmd, 6, cmd.length);
        receivedIds.add(id);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 0x5B is the default reply type, and the cases below switch to 0x5D where needed.
        int type = 0x5B;
        // A command can fail because its id matches failRaceId, or, for 0x0402, because of a CRC
        // mismatch.
        boolean fail = (id == failRaceId);
        switch (id) {
            case 0x1C04: // FOTA partition
                type = 0x5D;
                data.write(0);
                data.write(0);
                data.write(Converter.intToByteArray(PARTITION_ADDR), 0, 4);
                data.write(Converter.intToByteArray(PARTITION_SIZE), 0, 4);
                break;
            case 0x0CD6: // battery
                data.write(p[0]);
                data.write(80);
                break;
            case 0x1C07: // version
                type = 0x5D;
                data.write(p[0]);
                data.write(5);
                data.write("1.0.0".getBytes(), 0, 5);
                break;
            case 0x0A00: // NV key: a byte, then two 20-byte model name fields
                data.write(new byte[41], 0, 41);
                break;
            case 0x1C05: // FOTA state
            case 0x1C08: // start
            case 0x1C00: // start transaction
                type = 0x5D;
                if (id == 0x1C05) {
                    data.write(state);
                    data.write(state >> 8);
                }
                break;
            case 0x1C06: // write state
                // Payload byte 1 is the high byte, so the bytes 11 02 set 0x0211.
                state = Converter.bytesToU16(p[1], p[0]);
                break;
            case 0x0430: // erase status of a range
            case 0x0431: // SHA-256 of a range
                type = 0x5D;
                // The first 10 payload bytes are echoed: the range starts at bytes 2 to 5 and its
                // length is in bytes 6 to 9.
                data.write(p, 0, 10);
                int from = Converter.bytesToInt32(Arrays.copyOfRange(p, 2, 6)) - PARTITION_ADDR;
                int length = Converter.bytesToInt32(Arrays.copyOfRange(p, 6, 10));
                if (id == 0x0431) {
                    data.write(SHA256.calculate(Arrays.copyOfRange(flash, from, from + length)), 0, 32);
                } else {
                    // One bit per whole 4K block, set when the block is all 0xFF. A length of
                    // 0x4000 gives 4 blocks and (4+7)/8 = 1 byte; if only block 1 is erased, the
                    // byte is 0x02.
                    byte[] bitmap = new byte[(length / 0x1000 + 7) / 8];
                    for (int block = 0; block < length / 0x1000; block++) {
                        byte[] erased = new byte[0x1000];
                        Arrays.fill(erased, (byte) 0xFF);
                        if (Arrays.equals(erased, Arrays.copyOfRange(flash, from + block * 0x1000, from + (block + 1) * 0x1000))) {
                            bitmap[block / 8] |= 1 << (block % 8);
                        }
                    }
                    data.write(bitmap, 0, bitmap.length);
                }
                break;
            case 0x0404: { // erase: storage type, length, address
                type = 0x5D;
                // The length is in payload bytes 1 to 4 and the address in bytes 5 to 8; the range
                // is filled with 0xFF and all 9 bytes are echoed.
                int at = Converter.bytesToInt32(Arrays.copyOfRange(p, 5, 9)) - PARTITION_ADDR;
                Arrays.fill(flash, at, at + Converter.bytesToInt32(Arrays.copyOfRange(p, 1, 5)), (byte) 0xFF);
                data.write(p, 0, 9);
                break;
            }
            case 0x0402: { // program: storage type, page count, pages of CRC8, address, 256 bytes
                data.write(p[0]);
                data.write(p[1]);
                // Page i starts at 2 + i*261: a CRC8 byte, a 4-byte address, then 256 data bytes.
                // The data is written even when the CRC does not match; only the status byte
                // reflects the mismatch.
                for (int i = 0; i < p[1]; i++) {
                    int page = 2 + i * 261;
                    byte[] bytes = Arrays.copyOfRange(p, page + 5, page + 261);
                    CRC8 crc = new CRC8((byte) 0);
                    crc.update(bytes);
                    fail |= (byte) crc.getValue() != p[page];
                    int at = Converter.bytesToInt32(Arrays.copyOfRange(p, page + 1, page + 5)) - PARTITION_ADDR;
                    System.arraycopy(bytes, 0, flash, at, 256);
                    data.write(p, page + 1, 4);
                }
                break;
            }
            case 0x1C01: // check integrity
                data.write(p[0]);
                break;
            case 0x1C02: // commit: restarts with the new firmware a moment later
                // 100 ms after a commit, every connected client is disconnected.
                mMain.postDelayed(() -> mPhones.keySet().forEach(g -> shadowOf(g).notifyDisconnection(g.getDevice().getAddress())), 100);
                break;
            default: // cancel and anything else: status only
                break;
        }

        if (cmd[1] == 0x5C) { // a command that asks for no response gets none
            return;
        }
        byte[] body = data.toByteArray();
        // A 7-byte header comes first: 0x05, the type, a little-endian length of 3 + body, the
        // echoed id, and the status. A 2-byte battery body therefore gives length 5 and a 9-byte
        // reply.
        byte[] reply = new byte[7 + body.length];
        reply[0] = 0x05;
        reply[1] = (byte) type;
        reply[2] = (byte) (3 + body.length);
        reply[3] = (byte) ((3 + body.length) >> 8);
        reply[4] = cmd[4];
        reply[5] = cmd[5];
        reply[6] = (byte) (fail ? 1 : 0);
        System.arraycopy(body, 0, reply, 7, body.length);
        BluetoothGattCharacteristic notify = gatt.getService(UuidTable.LORVEVEL_GATT_SERVICE_UUID)
                .getCharacteristic(UuidTable.LORVEVEL_GATT_RX_UUID);
        // The value is set and the notification delivered together on the main looper, so each
        // reply reaches the app as a separate notification.
        mMain.post(() -> {
            notify.setValue(reply);
            mPhones.get(gatt).onCharacteristicChanged(gatt, notify);
        });
    }
}
