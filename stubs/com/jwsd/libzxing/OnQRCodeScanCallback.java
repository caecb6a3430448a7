// Stand-in for libzxing (com.jwsd.libzxing.OnQRCodeScanCallback): gets the text of the scanned
// code, or hears that the scan was cancelled or failed.
package com.jwsd.libzxing;

public interface OnQRCodeScanCallback {
    void onCompleted(String result);

    void onError(Throwable error);

    void onCancel();
}
