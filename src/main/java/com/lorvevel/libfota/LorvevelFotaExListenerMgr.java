/*
 * Keeps one process-wide registry of LorvevelFotaExListener callbacks keyed by device address and
 * fans each event out to every registered listener, whatever its key. Registration locks on the
 * manager. The package-private notify methods walk the concurrent map without a lock on the
 * caller's thread, so they can overlap add or remove calls. Enum-typed events are flattened to
 * ordinals before listeners see them.
 */
package com.lorvevel.libfota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaExListenerMgr {
    private static final String TAG = LorvevelFotaExListenerMgr.class.getSimpleName();
    /**
     * Created lazily by getInstance under gSingletonLock, and the private constructor allows no
     * other instance.
     */
    private static LorvevelFotaExListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Weakly consistent iteration over the values lets notify calls run while listeners change,
     * without ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LorvevelFotaExListener> mAddrListenerMap = new ConcurrentHashMap<>();

    private LorvevelFotaExListenerMgr() { }

    public static LorvevelFotaExListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) gSingletonInstance = new LorvevelFotaExListenerMgr();
        }
        return gSingletonInstance;
    }

    /**
     * A null address or listener is silently ignored.
     */
    public void addListener(String address, LorvevelFotaExListener lorvevelFotaListener) {
        synchronized (this) {
            if (null == address || null == lorvevelFotaListener) return;
            if(mAddrListenerMap.contains(address)) return;
            mAddrListenerMap.put(address, lorvevelFotaListener);
        }
    }

    /**
     * Removing an address with no listener does nothing.
     */
    public void removeListener(String address) {
        synchronized (this) {
            if (null == address) return;
            mAddrListenerMap.remove(address);
        }
    }

    void notifyAgentIsRight(boolean isAgent) {
        for (LorvevelFotaExListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onAgentChannelReceived(isAgent);
        }
    }

    /**
     * Passes the raw stage and error integers through unchanged after logging them.
     */
    void notifyError(int stageEnum, int errorEnum) {
        gLogger.d(TAG,"stageEnum= " + stageEnum + ", errorEnum= " + errorEnum);
        
        for (LorvevelFotaExListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onFailed(stageEnum, errorEnum);
        }
    }

    /**
     * Stage is always FotaStageEnum.Unknown's ordinal and the error is its own ordinal, so
     * reordering either enum changes the codes listeners receive.
     */
    void notifyError(FotaErrorEnum errorEnum) {
        gLogger.d(TAG,"notifyError: " + FotaErrorMsg.findErrorMsg(errorEnum));

        for (LorvevelFotaExListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onFailed(FotaStageEnum.Unknown.ordinal(), errorEnum.ordinal());
        }
    }

    /**
     * Logs before broadcasting, unlike the reboot and RHO notifications.
     */
    void notifyTransferCompleted() {
        gLogger.d(TAG, "TransferCompleted");

        for (LorvevelFotaExListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onTransferCompleted();
        }
    }

    void notifyRhoNotification(int data) {
        for (LorvevelFotaExListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onRhoNotification(data);
        }
    }

    void notifyAppListenerRebooted() {
        for (LorvevelFotaExListener listener: mAddrListenerMap.values()) {
            if(listener != null)
                listener.onDeviceRebooted();
        }
    }

    /**
     * ratio gets the role's ordinal, not getId(), and the two agree (PARTNER gives 1) only because
     * AgentPartnerEnum declares its constants in id order.
     */
    void notifyProgressChanged(AgentPartnerEnum eRole, int percent) {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onProgressChanged(eRole.ordinal(), percent);
            }
        }
    }

    void notifyCompleted() {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }
}
