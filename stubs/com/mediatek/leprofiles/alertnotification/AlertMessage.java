package com.mediatek.leprofiles.alertnotification;

/**
 * Stand-in for MediaTek's LE alert notification profile (not served): a source of alerts of one
 * category (e.g. missed calls) that reports its changes to the DetectorListener.
 */
abstract class AlertMessage {
    private final byte categoryId;
    protected DetectorListener detectorListener;

    protected AlertMessage(byte categoryId) {
        this.categoryId = categoryId;
    }

    byte getCategoryId() {
        return categoryId;
    }

    void setDetectorListener(DetectorListener listener) {
        detectorListener = listener;
    }

    /** Reads the current state of the source, before changes are reported. */
    abstract void prepare();
}
