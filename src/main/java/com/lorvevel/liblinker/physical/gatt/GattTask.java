/*
 * Describes one queued gatt operation: its kind, the gatt it targets, a kind-specific parameter
 * object, and timeout and retry settings. Static factories build each kind, validate or clamp
 * inputs, and return null when a required device or characteristic is missing, so callers must
 * check the result. The typed getters only cast the stored parameter, so the caller must pick the
 * one that matches getType.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * T is the parameter class, but the factories return raw tasks, so the typed getters below are
 * what give callers the concrete type.
 */
class GattTask<T> {
    /**
     * Names the operation; the factories pair each kind with one parameter class, and DISCONNECT
     * and DISCOVER_SERVICES with none.
     */
    enum TaskType {
        CONNECT,
        INITIALIZE,
        DISCONNECT,
        DISCOVER_SERVICES,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        SET_NOTIFICATION,
        SET_MTU,
        SET_CONNECTION_PRIORITY
    }

    public BluetoothGatt getGatt() {
        return Gatt;
    }

    public TaskType getType() {
        return Type;
    }

    /**
     * Defaults are a 3000 ms timeout, at most one retry and no retries used yet; the setters can
     * change each of them after creation.
     */
    public GattTask(TaskType type, BluetoothGatt gatt, T param) {
        this.Type = type;
        this.Gatt = gatt;
        this.Param = param;
        this.TimeoutMs = 3000;
        this.MaxRetryCount = 1;
        this.RetryCount = 0;
    }

    public int getTimeoutMs() {
        return TimeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.TimeoutMs = timeoutMs;
    }

    public int getMaxRetryCount() {
        return MaxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.MaxRetryCount = maxRetryCount;
    }

    public int getRetryCount() {
        return RetryCount;
    }

    /**
     * The retry count is not compared with MaxRetryCount here; whoever schedules the task is
     * responsible for incrementing it and checking the limit.
     */
    public void setRetryCount(int retryCount) {
        this.RetryCount = retryCount;
    }

    /**
     * Unchecked cast: on a task of another kind this throws ClassCastException, and on DISCONNECT
     * or DISCOVER_SERVICES, whose parameter is null, it returns null.
     */
    public ConnectParam getConnectParam() {
        return (ConnectParam) Param;
    }

    public MtuParam getMtuParam() {
        return (MtuParam) Param;
    }

    public ConnectionPriorityParam getConnectionPriorityParam() { return (ConnectionPriorityParam) Param; }

    public NotificationParam getNotificationParam() {
        return (NotificationParam) Param;
    }

    public WriteCharacteristicParam getWriteCharacteristicParam() {
        return (WriteCharacteristicParam) Param;
    }

    public ReadCharacteristicParam getReadCharacteristicParam() {
        return (ReadCharacteristicParam) Param;
    }

    public WriteDescriptorParam getWriteDescriptorParam() {
        return (WriteDescriptorParam) Param;
    }

    /**
     * A connect task has no gatt yet, so it stores null and keeps the device in ConnectParam; a
     * null device yields a null task instead of an exception.
     */
    public static GattTask createConnectTask(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice != null ? new GattTask(TaskType.CONNECT, null, new ConnectParam(bluetoothDevice)) : null;
    }

    public static GattTask createDisconnectTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCONNECT, gatt, null);
    }

    public static GattTask createDiscoverServiceTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCOVER_SERVICES, gatt, null);
    }

    /**
     * For example 10 becomes 23, 600 becomes 517, and 185 passes through unchanged.
     */
    public static GattTask createSetMtuTask(BluetoothGatt gatt, int targetMtu) {
        // clamp to the BLE ATT MTU range
        if (targetMtu < 23) {
            targetMtu = 23;
        }
        else if (targetMtu > 517) {
            targetMtu = 517;
        }

        // MtuParam receives the clamped value, so getTargetMTU never reports a value outside 23 to
        // 517.
        return new GattTask(TaskType.SET_MTU, gatt, new MtuParam(gatt, targetMtu));
    }

    public static GattTask createSetConnectionPriorityTask(BluetoothGatt gatt, int priority) {
        return new GattTask(TaskType.SET_CONNECTION_PRIORITY, gatt, new ConnectionPriorityParam(gatt, priority));
    }

    /**
     * isNotify is stored as NotificationParam's target state; a null characteristic returns null
     * rather than a task.
     */
    public static GattTask createSetNotificationTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isNotify) {
        return characteristic != null ? new GattTask(TaskType.SET_NOTIFICATION, gatt, new NotificationParam(gatt, characteristic, isNotify)) : null;
    }

    /**
     * The data array is stored by reference, so changes the caller makes to it before the task
     * runs are carried along.
     */
    public static GattTask createWriteCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        return characteristic != null ? new GattTask(TaskType.WRITE_CHARACTERISTIC, gatt, new WriteCharacteristicParam(gatt, characteristic, data)) : null;
    }

    public static GattTask createReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return characteristic != null ? new GattTask(TaskType.READ_CHARACTERISTIC, gatt, new ReadCharacteristicParam(gatt, characteristic)) : null;
    }

    /**
     * Returns null only when the characteristic is null; the uuid and data are passed on even if
     * null.
     */
    public static GattTask createWriteDescriptorTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID uuid, byte[] data) {
        return characteristic != null ? new GattTask(TaskType.WRITE_DESCRIPTOR, gatt, new WriteDescriptorParam(gatt, characteristic, uuid, data)) : null;
    }

    private TaskType Type;
    private BluetoothGatt Gatt;
    /**
     * Null for DISCONNECT and DISCOVER_SERVICES tasks.
     */
    private T Param;
    private int TimeoutMs;
    private int MaxRetryCount;
    private int RetryCount;
}
