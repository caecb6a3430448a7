// Stand-in for libzxing (com.jwsd.libzxing.QRCodeManager): starts the CaptureActivity stand-in for
// a scan and, when the activity's result is handed on to onActivityResult, gives the scan callback
// the code's text (or tells it the scan was cancelled or failed).
package com.jwsd.libzxing;

import android.app.Activity;
import android.content.Intent;

public class QRCodeManager {
    static final int REQUEST_CODE = 0x5152;

    private static QRCodeManager instance;

    private Activity activity;
    private OnQRCodeScanCallback callback;

    public static synchronized QRCodeManager getInstance() {
        if (instance == null) {
            instance = new QRCodeManager();
        }
        return instance;
    }

    public QRCodeManager with(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** The stand-in's capture screen has one kind of scan. */
    public QRCodeManager setReqeustType(int type) {
        return this;
    }

    public void scanningQRCode(OnQRCodeScanCallback callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        OnQRCodeScanCallback scanCallback = callback;
        callback = null;
        String text = data == null ? null : data.getStringExtra(CaptureActivity.EXTRA_RESULT);
        if (resultCode == Activity.RESULT_OK && text != null) {
            scanCallback.onCompleted(text);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            scanCallback.onCancel();
        } else {
            scanCallback.onError(new IllegalStateException("no code read"));
        }
    }
}
