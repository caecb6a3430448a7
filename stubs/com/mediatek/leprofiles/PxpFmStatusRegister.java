package com.mediatek.leprofiles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for MediaTek's LE profiles (not served): holds the find-me status, the alert level
 * last asked of the watch (0 off, 2 high), and tells the listeners when it changes.
 */
public class PxpFmStatusRegister {
    private static PxpFmStatusRegister instance;

    private final List<PxpFmStatusChangeListener> fmListeners = new CopyOnWriteArrayList<>();
    private volatile int findMeStatus;

    public static synchronized PxpFmStatusRegister getInstance() {
        if (instance == null) {
            instance = new PxpFmStatusRegister();
        }
        return instance;
    }

    public void registerFmListener(PxpFmStatusChangeListener listener) {
        fmListeners.add(listener);
    }

    public int getFindMeStatus() {
        return findMeStatus;
    }

    void setFindMeStatus(int status) {
        findMeStatus = status;
        for (PxpFmStatusChangeListener listener : fmListeners) listener.onStatusChange();
    }
}
