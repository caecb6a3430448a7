package com.mediatek.leprofiles.alertnotification;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MediaTek's LE alert notification profile (not served): the messages of one
 * category with their count and the last text of each alert type.
 */
class AlertCategory {
    private final List<AlertMessage> messages = new ArrayList<>();
    private final SparseArray<String> texts = new SparseArray<>();
    private int count;

    void addMessage(AlertMessage message) {
        messages.add(message);
    }

    void updateText(int alertType, String text) {
        texts.put(alertType, text);
    }

    void updateCount(int count) {
        this.count = count;
    }

    /** The count as the profile sends it, one byte (at most 255). */
    byte getAlertCount(int alertType) {
        return (byte) Math.min(count, 0xFF);
    }

    String getContentText(int alertType) {
        return texts.get(alertType);
    }

    void release() {
        for (AlertMessage message : messages) message.setDetectorListener(null);
        messages.clear();
        texts.clear();
        count = 0;
    }
}
