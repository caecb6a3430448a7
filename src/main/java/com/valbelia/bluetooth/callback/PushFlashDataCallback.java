/*
 * Listener for pushing data into the device's flash. Every call carries the push's controller, and
 * onProgress reports both packet counts and byte counts, so either can drive a progress bar.
 */
package com.valbelia.bluetooth.callback;

import com.valbelia.bluetooth.conn.PushFlashDataController;

/**
 * Stages of a flash data push: onPrePush with the original and the (possibly compressed) size to
 * push, progress per packet, then one of success, cancelled or error.
 */
public interface PushFlashDataCallback {
    void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush);

    void onProgress(PushFlashDataController controller, int packTotal, int packCurrent, long sizeTotal, long sizeSent);

    void onCancelled(PushFlashDataController controller);

    void onSuccess(PushFlashDataController controller);

    void onError(PushFlashDataController controller, Throwable error);
}
