/*
 * Stand-in for the Ralmetro (GR) DFU library's EasyDfu2 (no registry serves the library): it
 * connects to the device in DFU mode, writes the image to the DFU service's receive characteristic
 * in 20-byte writes, each after the previous one is done, and reports the percent written; it
 * speaks none of the vendor's DFU protocol beyond that.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.libcomx.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class EasyDfu2 {
    private static final String TAG = "EasyDfu2";
    private static final int PACKET_SIZE = 20;

    private final UUID mServiceUuid;
    private final UUID mImageUuid;
    private ILogger mLogger;
    private DfuProgressCallback mListener;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mImageCharacteristic;
    private byte[] mImage;
    private int mOffset;
    private int mPercent;
    private volatile boolean mEnded;

    public EasyDfu2() {
        this(DfuUuid.DFU_SERVICE_UUID, DfuUuid.DFU_RECEIVE_CHARACTERISTIC_UUID);
    }

    EasyDfu2(final UUID serviceUuid, final UUID imageUuid) {
        mServiceUuid = serviceUuid;
        mImageUuid = imageUuid;
    }

    public void setLogger(final ILogger logger) {
        mLogger = logger;
    }

    public void setListener(final DfuProgressCallback listener) {
        mListener = listener;
    }

    /**
     * Reads the image and connects; the rest happens in the GATT callbacks.
     */
    public void startDfu(final Context context, final BluetoothDevice device, final InputStream image) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = image.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        mImage = bytes.toByteArray();
        mOffset = 0;
        mPercent = -1;
        mEnded = false;
        log("connecting to " + device.getAddress() + " to write " + mImage.length + " bytes");
        mGatt = device.connectGatt(context, false, mCallback);
    }

    public void cancel() {
        mEnded = true;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (!mEnded) {
                fail("link lost (status " + status + ")");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothGattService service = gatt.getService(mServiceUuid);
            mImageCharacteristic = service != null ? service.getCharacteristic(mImageUuid) : null;
            if (status != BluetoothGatt.GATT_SUCCESS || mImageCharacteristic == null) {
                fail("no DFU service " + mServiceUuid);
                return;
            }
            mListener.onDfuStart();
            writeNext();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (mEnded) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("write error " + status);
                return;
            }
            final int percent = (int) (100L * mOffset / mImage.length);
            if (percent != mPercent) {
                mPercent = percent;
                mListener.onDfuProgress(percent);
            }
            writeNext();
        }
    };

    private void writeNext() {
        if (mEnded) {
            return;
        }
        if (mOffset >= mImage.length) {
            mEnded = true;
            log("image written");
            mListener.onDfuComplete();
            mGatt.disconnect();
            mGatt.close();
            return;
        }
        final int end = Math.min(mImage.length, mOffset + PACKET_SIZE);
        mImageCharacteristic.setValue(Arrays.copyOfRange(mImage, mOffset, end));
        mOffset = end;
        if (!mGatt.writeCharacteristic(mImageCharacteristic)) {
            fail("unable to write the image");
        }
    }

    private void fail(final String message) {
        mEnded = true;
        log(message);
        mListener.onDfuError(message, new Error(message));
        if (mGatt != null) {
            mGatt.close();
        }
    }

    private void log(final String message) {
        if (mLogger != null) {
            mLogger.i(TAG, message);
        }
    }
}
