/*
 * Acts as a BLE watch for the DFU tests by taking over the app's BluetoothGatt through
 * Robolectric's shadow, so the app's own connect, discover, write and notify calls run unchanged
 * against it. Once the app connects, accept puts mWatchSide in front of the app's callback and
 * publishes the command and OTA services. Every characteristic write then passes through received,
 * which either reassembles and answers a FunDo command or stores an OTA block in flash. All
 * answers and link drops are posted to the main looper, so a test only sees them when it runs that
 * looper.
 */
package com.obvelio.fundo.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test stand-in for a Beken watch at the BluetoothGatt boundary (Robolectric's shadow): it offers
 * the KCT command service (the app writes FEA2 and is notified on FEA1, as Conn uses them) and the
 * Beken OTA service. It answers the FunDo commands that mark DFU (0x01/0x10) and erase its flash
 * (0xFE/0xF1), asks for the first image block once it has the image header, keeps the blocks
 * written in its flash, and restarts (drops the link) a moment after it has them all, or drops
 * it right after dropAfterBlocks blocks. Its answers go out on the main looper.
 */
public class BekenWatchStandIn {
    private static final UUID CMD_SERVICE = UUID.fromString("C3E6FEA0-E966-1000-8000-BE99C223DF6A");
    private static final UUID CMD_NOTIFY = UUID.fromString("C3E6FEA1-E966-1000-8000-BE99C223DF6A");
    private static final UUID CMD_WRITE = UUID.fromString("C3E6FEA2-E966-1000-8000-BE99C223DF6A");
    private static final UUID OTA_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID OTA_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID OTA_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * OTA blocks land at block * 16, so only block numbers 0 to 255 fit in these 4096 bytes. Tests
     * compare its start with the image through flash(length).
     */
    final byte[] flash = new byte[4096];
    /** the FunDo commands received, as "cmd/key" in hex */
    final List<String> commands = new ArrayList<>();
    /**
     * Set by a test before the upload starts and read inside the synchronized received method,
     * hence volatile. The default -1 never matches, because the block count is at least 1 when it
     * is compared.
     */
    volatile int dropAfterBlocks = -1;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Holds CMD_WRITE fragments until a whole FunDo packet has arrived; only received touches it,
     * under this object's lock.
     */
    private final ByteArrayOutputStream mCmdBytes = new ByteArrayOutputStream();
    private final String mAddress;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BluetoothGattCharacteristic mCmdNotify;
    private BluetoothGattCharacteristic mBlock;
    /**
     * Derived from the image header on OTA_IDENTIFY; a write to block mBlocksTotal - 1 counts as
     * the last one.
     */
    private int mBlocksTotal;
    private int mBlocksReceived;

    public BekenWatchStandIn(String address) {
        mAddress = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // From here on, a connectGatt to this address reaches accept instead of opening a real
        // link.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        // mGatt must be set before notifying runs, because notifying registers each characteristic
        // on this gatt's shadow.
        mGatt = gatt;
        mPhone = shadowOf(gatt).getGattCallback();
        // The app's callback is kept in mPhone and replaced by mWatchSide, so every event reaches
        // the watch first and is then forwarded.
        shadowOf(gatt).setGattCallback(mWatchSide);

        BluetoothGattService cmd = new BluetoothGattService(CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmd.addCharacteristic(new BluetoothGattCharacteristic(CMD_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        mCmdNotify = notifying(CMD_NOTIFY, 0);
        cmd.addCharacteristic(mCmdNotify);
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(notifying(OTA_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        mBlock = notifying(OTA_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        ota.addCharacteristic(mBlock);
        shadowOf(gatt).addDiscoverableService(cmd);
        shadowOf(gatt).addDiscoverableService(ota);
        // Posted rather than called, so the app sees the connection on the main looper after
        // connectGatt has returned and both services are discoverable.
        mMain.post(() -> shadowOf(gatt).notifyConnection(mAddress));
    }

    private BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The 0x2902 client configuration descriptor gives the app somewhere to write when it
        // enables notifications; that write is forwarded unchanged.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(mGatt).allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /**
     * Only onCharacteristicWrite does extra work. The other overrides pass straight through, so
     * the app still sees connection, discovery and descriptor results.
     */
    private final BluetoothGattCallback mWatchSide = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The value is cloned before the app's callback runs, so a later setValue on the same
            // characteristic cannot change the bytes recorded here.
            received(characteristic.getUuid(), characteristic.getValue().clone());
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
        }
    };

    private synchronized void received(UUID uuid, byte[] value) {
        if (CMD_WRITE.equals(uuid)) {
            mCmdBytes.write(value, 0, value.length);
            byte[] bytes = mCmdBytes.toByteArray();
            // A packet is complete at 8 header bytes plus the big-endian length in bytes 2..3. For
            // example, bytes 2..3 of 0x00,0x01 need 9 bytes in all, so a shorter write keeps
            // buffering until the next fragment arrives.
            if (bytes.length >= 8 && bytes.length >= 8 + ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF))) {
                mCmdBytes.reset();
                command(FunDoPkt.Factory.valueOf(bytes));
            }
        } else if (OTA_IDENTIFY.equals(uuid)) {
            // the header gives the image length in 4-byte words at bytes 6..7
            mBlocksTotal = ((value[7] & 0xFF) << 8 | (value[6] & 0xFF)) / 4;
            // Notifying block number 0 on the block characteristic is the request for the first
            // block. For example, header bytes 6..7 of 0x40,0x00 give 64 words, which is 256 bytes
            // or 16 blocks of 16 bytes.
            notify(mBlock, new byte[]{0, 0});
        } else if (OTA_BLOCK.equals(uuid)) {
            // The block number is little-endian in bytes 0..1, followed by 16 data bytes. Block 3
            // fills flash[48..63].
            int block = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            System.arraycopy(value, 2, flash, block * 16, 16);
            mBlocksReceived++;
            // The drop check comes before the last-block check, so if dropAfterBlocks equals the
            // total, the link drops at once and the delayed restart never runs.
            if (mBlocksReceived == dropAfterBlocks) {
                mMain.post(() -> shadowOf(mGatt).notifyDisconnection(mAddress));
            } else if (block == mBlocksTotal - 1) {
                // restarts with the new firmware a moment after the last block
                mMain.postDelayed(() -> shadowOf(mGatt).notifyDisconnection(mAddress), 100);
            }
        }
    }

    private void command(FunDoPkt request) {
        // Every command is logged, answered or not, in arrival order; the tests compare the whole
        // list.
        commands.add(String.format("%02X/%02X", request.getCmd(), request.getKey()));
        int replyKey;
        byte[] value;
        // Only these two requests get a reply, with value 1 or 0. Any other command is recorded
        // and left unanswered.
        if (request.getCmd() == 0x01 && request.getKey() == 0x10) {
            replyKey = 0x11;
            value = new byte[]{1};
        } else if (request.getCmd() == 0xFE && request.getKey() == 0xF1) {
            replyKey = 0xF2;
            value = new byte[]{0};
        } else {
            return;
        }
        // The reply repeats the request's cmd and seq, uses the following key (0x11 or 0xF2) and
        // sets the direction flag.
        notify(mCmdNotify, FunDoPkt.newBuilder().setCmd(request.getCmd()).setKey(replyKey).setDirection(true)
                .setSeq(request.getSeq()).setValue(value).build().getBytes());
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set inside the posted task, just before the app's onCharacteristicChanged,
        // so the app reads exactly this reply.
        mMain.post(() -> {
            characteristic.setValue(value);
            mPhone.onCharacteristicChanged(mGatt, characteristic);
        });
    }

    public byte[] flash(int length) {
        // Returns a copy, so callers cannot alter the stored flash.
        return Arrays.copyOf(flash, length);
    }
}
