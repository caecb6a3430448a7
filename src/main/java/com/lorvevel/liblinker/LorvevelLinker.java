/*
 * Keeps one host object per Bluetooth address and routes link operations through it. connect
 * checks the address and obtains the Bluetooth manager and adapter. It then creates a GeneralHost
 * for an unseen address or reuses a closed one, attaches the given listeners and opens its bus.
 * The other methods look the host up by address in mNameHostMap and delegate to it; hosts stay in
 * the map after disconnect, so a later connect reuses them. connect and disconnect serialize on
 * mConnectionLock, while send locks the map object itself.
 */
package com.lorvevel.liblinker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.HashMap;
import java.util.Map;

public class LorvevelLinker {

    static final String TAG = "LorvevelLinker";

    private final Context mCtx;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    private final Object mConnectionLock = new Object();

    /**
     * Keyed by the address string exactly as passed to connect; the other methods look up the
     * caller's string unchanged.
     */
    private HashMap<String, AbstractHost> mNameHostMap;
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();


    public LorvevelLinker(Context context) {
        gLogger.i(TAG, "Ver:1.4.0.011710");

        mCtx = context;
        mNameHostMap = new HashMap<>();

    }

    /**
     * The two public overloads admit only SPP or GATT parameters and share the private connect.
     */
    public GeneralHost connect(
            SppLinkParam param,
            HashMap<String, HostStateListener> hostStateListenerMap) {

        return connect((LinkParam) param, hostStateListenerMap);
    }

    public GeneralHost connect(
            GattLinkParam param,
            HashMap<String, HostStateListener> hostStateListenerMap) {
        return connect((LinkParam) param, hostStateListenerMap);
    }

    private GeneralHost connect(
            LinkParam param,
            HashMap<String, HostStateListener> hostStateListenerMap
    ) {
        gLogger.d(TAG, "connect(), bdAddr= " + param.getLinkAddress() + ", linkType= " + param.getLinkType());

        synchronized (mConnectionLock) {
            String addr = param.getLinkAddress();

            // An invalid address returns null before any Bluetooth service is touched.
            if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
                gLogger.d(TAG, addr + " is not a valid Bluetooth address");
                return null;
            }

            // The manager is fetched once and cached, while the adapter is read again on every
            // call.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    gLogger.e(TAG, "Unable to obtain BluetoothManager.");
                    return null;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                gLogger.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return null;
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
            if (device == null) {
                gLogger.e(TAG, "Device not found.  Unable to connect.");
                return null;
            }

            // A host already in the map keeps the LinkParam it was first built with; the param
            // passed now is used only for a new host.
            AbstractHost host = mNameHostMap.get(addr);
            if (host == null) {
                host = new GeneralHost(mCtx, param);
                mNameHostMap.put(addr, host);
            } else if (!(host == null || !host.isOpened())) {
                gLogger.d(TAG, addr + " is already connected");
                return null;
            }

            // Listeners are added on every connect, including to a reused host, and a null map
            // throws when iterated.
            for (Map.Entry<String, HostStateListener> entry : hostStateListenerMap.entrySet()) {
                String name = entry.getKey();
                HostStateListener listener = entry.getValue();
                host.addHostStateListener(name, listener);
            }

            host.openBus();
            return (GeneralHost) host;
        }
    }

    /**
     * Works only for an address that connect has already put in the map.
     */
    public boolean init(String bdAddr) {
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
            return false;
        }

        if (!mNameHostMap.containsKey(bdAddr)) {
            gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
            return false;
        }

        return mNameHostMap.get(bdAddr).init();
    }

    /**
     * Closes the bus but keeps the host in the map, so isConnected then reports its closed state
     * and connect can reopen it.
     */
    public boolean disconnect(String bdAddr) {
        synchronized (mConnectionLock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
                return false;
            }

            if (!mNameHostMap.containsKey(bdAddr)) {
                gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
                return false;
            }

            return mNameHostMap.get(bdAddr).closeBus();
        }
    }

    /**
     * False for an invalid or unknown address; otherwise the host's opened state.
     */
    public boolean isConnected(String bdAddr) {
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
            return false;
        }

        if (!mNameHostMap.containsKey(bdAddr)) {
            gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
            return false;
        }

        return mNameHostMap.get(bdAddr).isOpened();
    }

    /**
     * Succeeds for any address in the map, including one whose bus has been closed.
     */
    public boolean addHostListener(String linkAddress, String listenerName, HostStateListener listener) {
        AbstractHost host = mNameHostMap.get(linkAddress);

        if (host != null) {
            return host.addHostStateListener(listenerName, listener);
        } else {
            gLogger.d(TAG, linkAddress + " is not connected");
            return false;
        }
    }

    public boolean removeHostListener(String linkAddress, String listenerName) {
        AbstractHost host = mNameHostMap.get(linkAddress);
        if (host != null) {
            return host.removeHostStateListener(listenerName);
        } else {
            gLogger.d(TAG, linkAddress + " is not connected");
            return false;
        }
    }

    public AbstractHost getHost(String linkAddress) {
        return mNameHostMap.get(linkAddress);
    }

    /**
     * UNKNOWN when no host exists for the address.
     */
    public LinkTypeEnum getLinkType(String linkAddress) {
        AbstractHost host = mNameHostMap.get(linkAddress);
        if (host == null)
            return LinkTypeEnum.UNKNOWN;

        return host.getLinkParam().getLinkType();
    }

    public Context getContext() {
        return mCtx;
    }

    /**
     * Does nothing for an unknown address.
     */
    public void changeTransport(String linkAddress, AbstractTransport.Type transportType) {
        AbstractHost host = mNameHostMap.get(linkAddress);
        if (host != null) {
            host.changeTransport(transportType);
        }
    }

    /**
     * Locks the map object rather than mConnectionLock, so a send can overlap connect or
     * disconnect; it returns false unless the host is open, else the host's own send result.
     */
    public boolean send(String linkAddress, byte[] payload) {
        gLogger.d(TAG, "send()");
        synchronized (mNameHostMap) {
            if (isConnected(linkAddress)) {
                AbstractHost host = getHost(linkAddress);
                gLogger.d(TAG, "Send: " + Converter.byte2HexStr(payload));
                return host.send(payload);
            } else {
                return false;
            }
        }
    }
}
