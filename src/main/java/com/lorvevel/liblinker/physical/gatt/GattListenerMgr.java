/*
 * Keeps a map of listeners keyed by a device address and broadcasts each gatt event to them. Every
 * event goes to every registered listener whatever its key; the address only stops duplicate
 * registration and identifies the entry to remove. Adding, removing and most dispatch methods lock
 * on the manager, so a registration from another thread waits until an in-progress broadcast ends.
 * A shared instance comes from getInstance, though the package-private constructor also allows
 * separate instances.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans each gatt event of one GattController out to the listeners registered on it.
 */
class GattListenerMgr {
    /**
     * Static monitor guarding the lazy creation of the shared instance.
     */
    private static Object gSingletonLock = new Object();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static GattListenerMgr gSingletonInstance = null;

    /**
     * A ConcurrentHashMap, so iteration does not throw ConcurrentModificationException even where
     * a dispatch method iterates without holding the manager's lock.
     */
    private ConcurrentHashMap<String, GattListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * The first caller creates the instance under the static lock, so two threads racing here both
     * get the same object.
     */
    public static GattListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new GattListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    GattListenerMgr() {}

    /**
     * Null address or listener is silently ignored; if the address is already present, the
     * existing listener stays and the new one is dropped, so re-adding needs removeListener first.
     */
    public void addListener(String address, GattListener listener) {
        synchronized (this) {
            if (address == null || listener == null) return;
            if (mAddrListenerMap.containsKey(address)) {
                return;
            }
            mAddrListenerMap.put(address, listener);
        }
    }

    /**
     * Removing an absent address does nothing; a null address is ignored.
     */
    public void removeListener(String address) {
        synchronized (this) {
            if (address == null) return;
            mAddrListenerMap.remove(address);
        }
    }

    /**
     * Every dispatch below holds the manager's lock while calling listeners, so a listener that
     * blocks also blocks add, remove and other locked broadcasts.
     */
    public void onGattTaskTimeout(BluetoothGatt gatt, String reason, int code) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattTaskTimeout(gatt, reason, code);
            }
        }
    }

    public void onGattFailed(BluetoothGatt gatt, String reason, int code) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattFailed(gatt, reason, code);
            }
        }
    }

    public void onGattConnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattConnected(gatt);
            }
        }
    }

    public void onGattDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattDisconnected(gatt);
            }
        }
    }

    public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattMtuChanged(gatt, mtu, status);
            }
        }
    }

    /**
     * Unlike the other events, this one iterates without taking the manager's lock, so it does not
     * wait on an add, remove or other broadcast and may see a listener added or removed during the
     * loop.
     */
    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
            entry.getValue().onGattCharacteristicChanged(gatt, characteristic);
        }
    }

    public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattServicesDiscovered(gatt, status);
            }
        }
    }

    public void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattNotificationStateChanged(gatt, characteristic, isEnabled, status);
            }
        }
    }

    /**
     * Carries no gatt, so listeners cannot tell from the arguments which connection the event is
     * about.
     */
    public void onGattWaitingReady() {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattWaitingReady();
            }
        }
    }

    /**
     * The reason string is passed through unchanged to each listener.
     */
    public void onGattReadyToReconnect(String reason) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().onGattReadyToReconnect(reason);
            }
        }
    }
}
