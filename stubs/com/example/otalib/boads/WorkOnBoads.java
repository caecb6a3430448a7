/*
 * Stand-in for the OnMicro OTA library's WorkOnBoads (com.example.otalib, no registry serves it):
 * it hands each image to the app's Handler in 20-byte data packets, which the app writes to the
 * OTA data characteristic, reports the packets done as progress over the same Handler, and ends the
 * image with a command of its kind, burn address and length (little endian), which the device
 * answers on the command notification with 0 when it took the image. It speaks none of the
 * vendor's OTA protocol beyond that and never encrypts.
 */
package com.example.otalib.boads;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

public class WorkOnBoads {
    /** Handler messages: arg1 is the kind, arg2 the value or length, obj the bytes */
    private static final int MSG_SEND_COMMAND = 1000;
    private static final int MSG_PROGRESS_MAX = 1002;
    private static final int MSG_PROGRESS = 1003;
    private static final int MSG_SEND_DATA = 1004;

    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_RESPONSE = -1201;
    private static final int RESULT_PARAMETER_ERROR = -1202;
    private static final int RESULT_LOAD_ERROR = -1402;
    private static final int RESULT_USER_ADDR_ERROR = -1404;

    private static final int TYPE_USER_DATA = 6;
    private static final int NOTIFY_TYPE_COMMAND = 1;
    private static final int PACKET_SIZE = 20;
    private static final long RESPONSE_TIMEOUT_MS = 5000L;

    private final Handler mHandler;
    private final Object mLock = new Object();
    private volatile boolean mStopped;
    private byte[] mResponse;

    public WorkOnBoads(final Context context, final Handler handler) {
        mHandler = handler;
    }

    public void setEncrypt(final boolean encrypt) {
        // the stand-in sends plain data either way
    }

    /**
     * @param burnAddr the address, in decimal
     */
    public int writeUserData(final byte[] data, final String burnAddr) {
        final long address;
        try {
            address = Long.parseLong(burnAddr);
        } catch (final NumberFormatException e) {
            return RESULT_USER_ADDR_ERROR;
        }
        return load(TYPE_USER_DATA, address, data);
    }

    /**
     * @param type 3 application, 4 configuration, 5 patch
     */
    public int loadBinary(final byte[] data, final int type) {
        return load(type, 0, data);
    }

    public void stopBluetoothOTA() {
        mStopped = true;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * @param type 1 for a command notification, 2 for a data one
     */
    public void setBluetoothNotifyData(final byte[] data, final int type) {
        if (type == NOTIFY_TYPE_COMMAND) {
            synchronized (mLock) {
                mResponse = data;
                mLock.notifyAll();
            }
        }
    }

    private int load(final int type, final long address, final byte[] data) {
        if (data == null || data.length == 0) {
            return RESULT_PARAMETER_ERROR;
        }
        final int packets = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        send(MSG_PROGRESS_MAX, packets, null);
        for (int i = 0; i < packets; i++) {
            if (mStopped) {
                return RESULT_NO_RESPONSE;
            }
            final byte[] packet = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
            send(MSG_SEND_DATA, packet.length, packet);
            send(MSG_PROGRESS, i + 1, null);
        }
        final byte[] end = {(byte) type,
                (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24),
                (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), (byte) (data.length >> 24)};
        synchronized (mLock) {
            mResponse = null;
            send(MSG_SEND_COMMAND, end.length, end);
            final long waitTill = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
            long t;
            try {
                while (mResponse == null && !mStopped && (t = System.currentTimeMillis()) < waitTill) {
                    mLock.wait(waitTill - t);
                }
            } catch (final InterruptedException e) {
                return RESULT_NO_RESPONSE;
            }
            if (mResponse == null) {
                return RESULT_NO_RESPONSE;
            }
            return mResponse.length > 0 && mResponse[0] == 0 ? RESULT_OK : RESULT_LOAD_ERROR;
        }
    }

    private void send(final int kind, final int value, final Object obj) {
        mHandler.obtainMessage(0, kind, value, obj).sendToTarget();
    }
}
