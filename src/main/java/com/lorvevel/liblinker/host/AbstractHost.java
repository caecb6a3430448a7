/*
 * Base class for one device link. It keeps the context and link parameters, and two listener
 * registries keyed by name that subclasses notify; the subclasses supply the bus lifecycle, the
 * transport switch and both send paths. The registries are concurrent maps, so listeners can be
 * added or removed while a subclass iterates them to notify.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One link to one device: it opens and closes the bus, frames data with its transport and tells the
 * named listeners of state changes and received packets.
 */
public abstract class AbstractHost {
    protected Context mCtx;
    protected LinkParam mLinkParam;
    /**
     * Shared logger singleton, not owned by the host.
     */
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected ConcurrentHashMap<String, HostStateListener> mHostStateListeners = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, HostDataListener> mHostDataListeners = new ConcurrentHashMap<>();

    protected AbstractHost(Context context, LinkParam linkParam) {
        mCtx = context;
        mLinkParam = linkParam;
    }

    /**
     * A listener under a name already used replaces the earlier one.
     */
    public boolean addHostStateListener(String name, HostStateListener listener) {
        // A null name or listener is refused with false, since ConcurrentHashMap rejects null keys
        // and values.
        if (name == null || listener == null) {
            return false;
        }
        mHostStateListeners.put(name, listener);
        return true;
    }

    public boolean removeHostStateListener(String name) {
        // False both for a null name and for a name never registered.
        return name != null && mHostStateListeners.remove(name) != null;
    }

    public boolean addHostDataListener(String name, HostDataListener listener) {
        // Same rules as for state listeners: nulls are refused, and a reused name replaces its
        // listener.
        if (name == null || listener == null) {
            return false;
        }
        mHostDataListeners.put(name, listener);
        return true;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    public abstract boolean openBus();

    public abstract boolean closeBus();

    /**
     * Waits for the device to be connectable again, then reconnects.
     */
    public abstract void reopen();

    public abstract boolean init();

    public abstract boolean isOpened();

    public abstract void changeTransport(AbstractTransport.Type type);

    /**
     * Writes data at once, ahead of the scheduled packets.
     */
    public abstract boolean send(byte[] data);

    /**
     * Queues data in the tx scheduler; a High or Middle packet holds it until unlockScheduler with
     * the same locker key.
     */
    public abstract boolean send(byte[] data, TxSchedulePriority priority, String lockerKey);

    public abstract void unlockScheduler(String lockerKey);
}
