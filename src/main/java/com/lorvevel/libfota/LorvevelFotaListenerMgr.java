/*
 * Maintains a process-wide registry mapping device addresses to LorvevelFotaListener callbacks and
 * broadcasts every event to all registered listeners, regardless of the address key or any address
 * argument. Only addListener and removeListener synchronize on the manager. The notify methods
 * walk the map's values unlocked on the caller's thread, relying on weakly consistent iteration,
 * so a listener added mid-broadcast may or may not be called. Enum errors and stages become
 * ordinals before delivery, and the shorter error helpers funnel into the three-argument
 * notifyAppListenerError.
 */
package com.lorvevel.libfota;

import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaListenerMgr {
    private static final String TAG = LorvevelFotaListenerMgr.class.getSimpleName();
    /**
     * Set once by getInstance, and the private constructor means no other instance can exist.
     */
    private static LorvevelFotaListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Keys only decide which entry put replaces or removeListener drops, since broadcasts iterate
     * all values.
     */
    private ConcurrentHashMap<String, LorvevelFotaListener> mAddrListenerMap = new ConcurrentHashMap<>();

    private LorvevelFotaListenerMgr() {

    }

    /**
     * Holding the static lock across the null check and the creation means racing first calls
     * still share one instance.
     */
    public static LorvevelFotaListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelFotaListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    /**
     * Ignores a null address or listener and otherwise stores the listener under its address.
     */
    public void addListener(String address, LorvevelFotaListener lorvevelFotaListener) {
        synchronized (this) {
            if (null == address || null == lorvevelFotaListener) {
                return;
            }
            if(mAddrListenerMap.contains(address)) return;
            mAddrListenerMap.put(address, lorvevelFotaListener);
        }
    }

    /**
     * Removing an address with no listener does nothing.
     */
    public void removeListener(String address) {
        synchronized (this) {
            if (null == address) {
                return;
            }
            mAddrListenerMap.remove(address);
        }
    }

    /**
     * The byte widens to int with sign extension, so a state of 0xFF reaches onRhoNotification as
     * -1.
     */
    void notifyRho(byte device_fota_state) {
        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onRhoNotification(device_fota_state);
        }
    }

    void notifyAgentIsRight(boolean isAgent) {
        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onAgentChannelReceived(isAgent);
        }
    }

    /**
     * Every listener receives the given address, not only the one registered under it.
     */
    public void notifyAppListenerCompleted(String devices_addr) {

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyCompleted(devices_addr);
        }
    }

    /**
     * Logs the address, then sends stage and error as enum ordinals, so declaration order in those
     * enums defines the codes listeners see.
     */
    public void notifyAppListenerError(FotaStageEnum peerStage, FotaErrorEnum errorEnum, String addr) {
        gLogger.d(TAG, "notifyAppListenerError: " + addr);

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyError(peerStage.ordinal(), errorEnum.ordinal(), addr);
        }
    }

    /**
     * Forwards with the message from FotaErrorMsg.findErrorMsg as the string argument, which the
     * three-argument form logs and hands to listeners.
     */
    public void notifyAppListenerError(FotaStageEnum peerStage, FotaErrorEnum errorEnum) {
        notifyAppListenerError(peerStage, errorEnum, FotaErrorMsg.findErrorMsg(errorEnum));
    }

    void notifyAppListenerInterrupted(String devices_addr) {
        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyInterrupted(devices_addr);
        }
    }

    /**
     * Reports ABNORMALLY_DISCONNECTED with stage None through the two-argument overload.
     */
    void notifyAppListenerUnexpectedlyDisconnected() {
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public void notifyAppListenerStatus(String devices_addr) {


        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyStatus(devices_addr);
        }
    }

    /**
     * Check low battery
     */
    public void notifyBatteryLevelLow() {

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyBatterLevelLow();
        }
    }

    public void notifyDualAction(FotaDualActionEnum fotaDualActionEnum){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onAvailableDualActionUpdated(fotaDualActionEnum);
        }
    }

    public void notifySingleAction(FotaSingleActionEnum fotaSingleActionEnum) {
        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onAvailableSingleActionUpdated(fotaSingleActionEnum);
        }
    }

    /**
     * The stage byte reaches notifyStateEnum unchanged, without enum conversion.
     */
    public void notifyStageEnum(byte stage_enum,String devices_addr){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.notifyStateEnum(stage_enum,devices_addr);
        }
    }

    public void notifyModelName(String name){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onModelNameReceived(name);
        }
    }

    /**
     * Side byte and level pass through as given.
     */
    public void notifyBatteryStatus(byte agent,int level){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onBatteryStatusReceived(agent, level);
        }
    }

    /**
     * Arguments are forwarded in position order, so the listener's second through fifth parameters
     * receive isContinue, mFotaProgressStep, the step percentage and e1 respectively, whatever
     * their names.
     */
    public void onProgressUpdated(String addr, int isContinue, int mFotaProgressStep, int percentOfCurentFotaProgressStep, int e1, int totalFotaProgressStep){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onProgressUpdated(addr, isContinue, mFotaProgressStep, percentOfCurentFotaProgressStep, e1, totalFotaProgressStep);
        }
    }

    /**
     * The side byte and version string are forwarded untouched to every listener.
     */
    public void notifyVersion(byte agent,String version){

        for (LorvevelFotaListener lorvevelFotaListener : mAddrListenerMap.values()) {
            if (lorvevelFotaListener != null)
                lorvevelFotaListener.onVersionReceived(agent, version);
        }
    }
}
