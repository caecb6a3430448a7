package com.obvelio.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.obvelio.android.ble.callback.FailCallback;
import com.obvelio.android.ble.observer.BondingObserver;
import com.obvelio.android.ble.observer.ConnectionObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A queue of GATT operations on one device over android.bluetooth.BluetoothGatt. A subclass gives
 * the service check and the initialization requests in its BleManagerGattCallback. Requests run one
 * at a time, in the order they were enqueued; while connecting, the requests of initialize() run
 * first and the device is ready when they are done. Requests and GATT events are handled on the
 * main thread, and so are all callbacks.
 */
public abstract class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEFAULT_MTU = 23;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Request<?>> queue = new LinkedList<>();
    private final LinkedList<Request<?>> initQueue = new LinkedList<>();
    private final Map<BluetoothGattCharacteristic, ValueChangedCallback> valueChangedCallbacks = new HashMap<>();
    private ConnectionObserver connectionObserver;
    private BondingObserver bondingObserver;
    private BleManagerGattCallback gattCallback;
    private volatile BluetoothDevice bluetoothDevice;
    private BluetoothGatt bluetoothGatt;
    private ConnectRequest connectRequest; // the connection in progress; the queue waits for it
    private Request<?> current;            // the request whose GATT operation is in flight
    private volatile boolean connected;
    private volatile boolean ready;
    private boolean initializing;
    private boolean servicesDiscovered;
    private boolean userDisconnecting;
    private int disconnectReason = ConnectionObserver.REASON_UNKNOWN; // set when we end the link ourselves
    private int connectAttempt;
    private volatile int mtu = DEFAULT_MTU;
    private boolean bondReceiverRegistered;

    public BleManager(Context context) {
        this.context = context;
    }

    /**
     * Called once, before the first connection, for the callback that checks the services and
     * initializes the device.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /** Whether the GATT cache of the device is cleared when the link goes down. */
    protected boolean shouldClearCacheWhenDisconnected() {
        return false;
    }

    public void log(int priority, String message) {
        Log.println(priority, TAG, message);
    }

    public int getMinLogPriority() {
        return Log.INFO;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    /** Connected, services found and initialization done. */
    public boolean isReady() {
        return ready;
    }

    public int getMtu() {
        return mtu;
    }

    public void setConnectionObserver(ConnectionObserver observer) {
        connectionObserver = observer;
    }

    public void setBondingObserver(BondingObserver observer) {
        bondingObserver = observer;
    }

    // <-- requests -->

    public ConnectRequest connect(BluetoothDevice device) {
        return new ConnectRequest(this, device);
    }

    public DisconnectRequest disconnectRequest() {
        return new DisconnectRequest(this);
    }

    protected MtuRequest requestMtu(int mtu) {
        return new MtuRequest(this, mtu);
    }

    protected WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        return new WriteRequest(this, characteristic, false, data, writeType);
    }

    protected WriteRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(this, characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0);
    }

    /** The callback that gets the notifications of the characteristic until the link goes down. */
    protected ValueChangedCallback setNotificationCallback(BluetoothGattCharacteristic characteristic) {
        ValueChangedCallback callback = new ValueChangedCallback();
        runOnManager(() -> valueChangedCallbacks.put(characteristic, callback));
        return callback;
    }

    /** Closes the GATT client at once, without disconnecting first; pending requests fail. */
    public void closeImmediately() {
        runOnManager(() -> {
            ConnectRequest request = connectRequest;
            connectRequest = null;
            List<Request<?>> dropped = reset();
            if (request != null) dropped.add(request);
            dropped.addAll(queue);
            queue.clear(); // nothing is left to run them on
            drop(dropped, FailCallback.REASON_CANCELLED);
        });
    }

    void enqueue(Request<?> request) {
        runOnManager(() -> {
            if (request instanceof WriteRequest && ((WriteRequest) request).characteristic == null) {
                request.notifyInvalidRequest();
                return;
            }
            if (initializing) {
                initQueue.add(request);
            } else {
                queue.add(request);
            }
            next();
        });
    }

    void cancelConnect(ConnectRequest request) {
        runOnManager(() -> {
            if (queue.remove(request)) {
                request.notifyFail(request.device, FailCallback.REASON_CANCELLED);
                return;
            }
            if (request != connectRequest) return; // already done
            connectRequest = null;
            handler.removeCallbacksAndMessages(request);
            logIf(Log.DEBUG, "connection cancelled");
            if (initializing) {
                initializing = false;
                List<Request<?>> dropped = new ArrayList<>(initQueue);
                initQueue.clear();
                drop(dropped, FailCallback.REASON_CANCELLED);
            }
            if (!connected) closeGatt();
            request.notifyFail(request.device, FailCallback.REASON_CANCELLED);
            next();
        });
    }

    private void runOnManager(Runnable r) {
        if (Looper.myLooper() == handler.getLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void logIf(int priority, String message) {
        if (priority >= getMinLogPriority()) log(priority, message);
    }

    private void next() {
        if (current != null) return;
        Request<?> request;
        if (initializing) {
            request = initQueue.poll();
            if (request == null) {
                onInitialized();
                return;
            }
        } else if (connectRequest != null) {
            return;
        } else {
            request = queue.poll();
            if (request == null) return;
        }
        current = request;
        execute(request);
    }

    private void execute(Request<?> request) {
        if (request instanceof ConnectRequest) {
            current = null;
            startConnect((ConnectRequest) request);
            return;
        }
        request.notifyStarted(bluetoothDevice);
        if (request instanceof DisconnectRequest) {
            startDisconnect((DisconnectRequest) request);
            return;
        }
        BluetoothGatt gatt = bluetoothGatt;
        if (!connected || gatt == null) {
            complete(request, FailCallback.REASON_DEVICE_DISCONNECTED);
            return;
        }
        int status;
        if (request instanceof MtuRequest) {
            status = gatt.requestMtu(((MtuRequest) request).mtu) ? 0 : FailCallback.REASON_REQUEST_FAILED;
        } else {
            status = write(gatt, (WriteRequest) request);
        }
        if (status != 0) {
            logIf(Log.WARN, "request failed to start: status " + status);
            complete(request, status);
        } else {
            startTimeout(request);
        }
    }

    /** Starts the write; returns 0 when started, else the failure status. */
    private int write(BluetoothGatt gatt, WriteRequest request) {
        BluetoothGattCharacteristic characteristic = request.characteristic;
        if (request.notifications) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) return FailCallback.REASON_NULL_ATTRIBUTE;
            if (!gatt.setCharacteristicNotification(characteristic, true)) return FailCallback.REASON_REQUEST_FAILED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(descriptor, request.value);
            }
            descriptor.setValue(request.value);
            return gatt.writeDescriptor(descriptor) ? 0 : FailCallback.REASON_REQUEST_FAILED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(characteristic, request.value, request.writeType);
        }
        characteristic.setWriteType(request.writeType);
        characteristic.setValue(request.value);
        return gatt.writeCharacteristic(characteristic) ? 0 : FailCallback.REASON_REQUEST_FAILED;
    }

    /** Ends the current request with the given status (0: success) and runs the next one. */
    private void complete(Request<?> request, int status) {
        if (request != current) return;
        current = null;
        handler.removeCallbacksAndMessages(request);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            request.notifySuccess(bluetoothDevice);
        } else {
            request.notifyFail(bluetoothDevice, status);
        }
        next();
    }

    private void startTimeout(Request<?> request) {
        if (request.timeout > 0) {
            handler.postAtTime(() -> onTimeout(request), request, SystemClock.uptimeMillis() + request.timeout);
        }
    }

    private void onTimeout(Request<?> request) {
        logIf(Log.WARN, request.getClass().getSimpleName() + " timed out");
        if (request == connectRequest) {
            disconnectReason = ConnectionObserver.REASON_TIMEOUT;
            onLinkDown(0);
        } else if (request == current) {
            if (request instanceof DisconnectRequest) {
                onLinkDown(0);
            } else {
                complete(request, FailCallback.REASON_TIMEOUT);
            }
        }
    }

    // <-- connection -->

    private void startConnect(ConnectRequest request) {
        if (connected && request.device.equals(bluetoothDevice)) {
            request.notifySuccess(request.device);
            next();
            return;
        }
        request.notifyStarted(request.device);
        bluetoothDevice = request.device;
        connectRequest = request;
        connectAttempt = 0;
        disconnectReason = ConnectionObserver.REASON_UNKNOWN;
        logIf(Log.INFO, "connecting...");
        if (connectionObserver != null) connectionObserver.onDeviceConnecting(request.device);
        startTimeout(request);
        connectGatt(request);
    }

    private void connectGatt(ConnectRequest request) {
        if (gattCallback == null) gattCallback = getGattCallback();
        BluetoothGatt gatt;
        if (request.useLegacyConnectGatt || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = request.device.connectGatt(context, false, gattCallback);
        } else {
            gatt = request.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        bluetoothGatt = gatt;
        if (gatt == null) onLinkDown(FailCallback.REASON_REQUEST_FAILED);
    }

    private void startDisconnect(DisconnectRequest request) {
        BluetoothGatt gatt = bluetoothGatt;
        if (!connected) {
            closeGatt(); // stops a connection attempt, if any
            complete(request, 0);
            return;
        }
        userDisconnecting = true;
        logIf(Log.INFO, "disconnecting...");
        if (connectionObserver != null) connectionObserver.onDeviceDisconnecting(bluetoothDevice);
        startTimeout(request);
        gatt.disconnect();
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != bluetoothGatt) return; // a closed client
        logIf(Log.DEBUG, "onConnectionStateChange: status=" + status + " newState=" + newState);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (connected) return;
            connected = true;
            logIf(Log.INFO, "connected, discovering services...");
            registerBondReceiver();
            if (connectionObserver != null) connectionObserver.onDeviceConnected(bluetoothDevice);
            if (!gatt.discoverServices()) gatt.disconnect();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            onLinkDown(status);
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != bluetoothGatt || !connected || servicesDiscovered) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logIf(Log.WARN, "service discovery failed: " + status);
            gatt.disconnect();
            return;
        }
        servicesDiscovered = true;
        if (!gattCallback.isRequiredServiceSupported(gatt)) {
            logIf(Log.WARN, "device is not supported");
            disconnectReason = ConnectionObserver.REASON_NOT_SUPPORTED;
            gatt.disconnect();
            return;
        }
        initializing = true;
        gattCallback.initialize();
        next();
    }

    private void onInitialized() {
        initializing = false;
        ready = true;
        ConnectRequest request = connectRequest;
        connectRequest = null;
        logIf(Log.INFO, "device is ready");
        if (request != null) handler.removeCallbacksAndMessages(request);
        if (connectionObserver != null) connectionObserver.onDeviceReady(bluetoothDevice);
        if (request != null) request.notifySuccess(bluetoothDevice);
        next();
    }

    /** The link went down, or a connection attempt ended without one. */
    private void onLinkDown(int status) {
        boolean wasConnected = connected;
        BluetoothDevice device = bluetoothDevice;
        int reason = disconnectReason;
        if (reason == ConnectionObserver.REASON_UNKNOWN && wasConnected) {
            if (userDisconnecting) {
                reason = ConnectionObserver.REASON_SUCCESS;
            } else if (status == 0x13) {
                reason = ConnectionObserver.REASON_TERMINATE_PEER_USER;
            } else if (status == 0x16) {
                reason = ConnectionObserver.REASON_TERMINATE_LOCAL_HOST;
            } else {
                reason = ConnectionObserver.REASON_LINK_LOSS;
            }
        }
        List<Request<?>> dropped = reset();
        logIf(Log.INFO, "disconnected: status=" + status + " reason=" + reason);

        ConnectRequest request = connectRequest;
        if (request != null && !wasConnected && reason == ConnectionObserver.REASON_UNKNOWN
            && connectAttempt < request.retries) {
            connectAttempt++;
            logIf(Log.INFO, "connection failed, retry " + connectAttempt);
            drop(dropped, FailCallback.REASON_DEVICE_DISCONNECTED);
            handler.postDelayed(() -> {
                if (connectRequest == request) connectGatt(request);
            }, 300);
            return;
        }
        connectRequest = null;
        if (request != null) handler.removeCallbacksAndMessages(request);

        // the observer first: the requests' callbacks may rely on what it was told
        if (connectionObserver != null) {
            if (wasConnected) {
                connectionObserver.onDeviceDisconnected(device, reason, status);
            } else if (request != null) {
                connectionObserver.onDeviceFailedToConnect(device, reason, status);
            }
        }
        drop(dropped, FailCallback.REASON_DEVICE_DISCONNECTED);
        if (request != null) {
            int failStatus = reason == ConnectionObserver.REASON_TIMEOUT ? FailCallback.REASON_TIMEOUT
                : reason == ConnectionObserver.REASON_NOT_SUPPORTED ? FailCallback.REASON_DEVICE_NOT_SUPPORTED
                : status != 0 ? status : FailCallback.REASON_DEVICE_DISCONNECTED;
            request.notifyFail(device, failStatus);
        }
        next();
    }

    /** Back to the disconnected state; returns the requests that were waiting on the link. */
    private List<Request<?>> reset() {
        connected = false;
        ready = false;
        initializing = false;
        userDisconnecting = false;
        disconnectReason = ConnectionObserver.REASON_UNKNOWN;
        mtu = DEFAULT_MTU;
        closeGatt();
        unregisterBondReceiver();
        valueChangedCallbacks.clear();
        if (servicesDiscovered) {
            servicesDiscovered = false;
            gattCallback.onServicesInvalidated();
        }
        List<Request<?>> dropped = new ArrayList<>();
        if (current != null) {
            handler.removeCallbacksAndMessages(current);
            dropped.add(current);
            current = null;
        }
        dropped.addAll(initQueue);
        initQueue.clear();
        return dropped;
    }

    /** A disconnect request is done once the link is down; every other request fails. */
    private void drop(List<Request<?>> requests, int status) {
        BluetoothDevice device = bluetoothDevice;
        for (Request<?> request : requests) {
            if (request instanceof DisconnectRequest) {
                request.notifySuccess(device);
            } else {
                request.notifyFail(device, status);
            }
        }
    }

    private void closeGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt == null) return;
        if (shouldClearCacheWhenDisconnected()) {
            try {
                // hidden API: drops the cached services so that they are discovered anew
                gatt.getClass().getMethod("refresh").invoke(gatt);
            } catch (Exception e) {
                logIf(Log.DEBUG, "refresh: " + e);
            }
        }
        gatt.close();
    }

    private void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (gatt != bluetoothGatt) return;
        if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu;
        Request<?> request = current;
        if (!(request instanceof MtuRequest)) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            current = null;
            handler.removeCallbacksAndMessages(request);
            ((MtuRequest) request).notifyMtuChanged(bluetoothDevice, mtu);
            next();
        } else {
            complete(request, status);
        }
    }

    private void onWriteCompleted(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean descriptor, int status) {
        Request<?> request = current;
        if (gatt != bluetoothGatt || !(request instanceof WriteRequest)) return;
        WriteRequest write = (WriteRequest) request;
        if (write.characteristic != characteristic || write.notifications != descriptor) return;
        complete(request, status);
    }

    private void onValueChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != bluetoothGatt) return;
        ValueChangedCallback callback = valueChangedCallbacks.get(characteristic);
        if (callback != null) callback.notifyValueChanged(bluetoothDevice, value);
    }

    // <-- bonding -->

    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BondingObserver observer = bondingObserver;
            if (device == null || !device.equals(bluetoothDevice) || observer == null) return;
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (state == BluetoothDevice.BOND_BONDING) {
                observer.onBondingRequired(device);
            } else if (state == BluetoothDevice.BOND_BONDED) {
                observer.onBonded(device);
            } else if (previous == BluetoothDevice.BOND_BONDING) {
                observer.onBondingFailed(device);
            }
        }
    };

    private void registerBondReceiver() {
        if (bondReceiverRegistered) return;
        bondReceiverRegistered = true;
        context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    private void unregisterBondReceiver() {
        if (!bondReceiverRegistered) return;
        bondReceiverRegistered = false;
        context.unregisterReceiver(bondStateReceiver);
    }

    /**
     * The GATT events of the manager's device. The subclass tells whether the device has the
     * services it needs and enqueues the requests that prepare it.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /** Called after service discovery; the manager disconnects when it returns false. */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** Enqueue here the requests that must run before the device is ready. */
        protected void initialize() {
        }

        /** The link went down: the services found before are gone. */
        protected abstract void onServicesInvalidated();

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> BleManager.this.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> BleManager.this.onServicesDiscovered(gatt, status));
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> BleManager.this.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> onWriteCompleted(gatt, characteristic, false, status));
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> onWriteCompleted(gatt, descriptor.getCharacteristic(), true, status));
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue(); // before Android 13
            handler.post(() -> onValueChanged(gatt, characteristic, value));
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> onValueChanged(gatt, characteristic, value));
        }
    }
}
