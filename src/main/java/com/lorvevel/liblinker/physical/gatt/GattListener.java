package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Callbacks for one linked device, registered on its GattController, whose GattListenerMgr
 * forwards each event to every listener.
 */
public interface GattListener {
    void onGattWaitingReady();
    void onGattReadyToReconnect(String reason);
    /**
     * The code argument is one of the GattErrorCode constants.
     */
    void onGattTaskTimeout(BluetoothGatt gatt, String reason, int code);
    void onGattFailed(BluetoothGatt gatt, String reason, int code);

    void onGattConnected(BluetoothGatt gatt);
    void onGattDisconnected(BluetoothGatt gatt);
    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status);
    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    void onGattServicesDiscovered(BluetoothGatt gatt, int status);       // To notify if gatt initialization succeeds or not
    void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled, int status);             // To notify if the characteristic has notification enabled
}
