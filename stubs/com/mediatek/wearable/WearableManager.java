package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for MediaTek's wearable SDK (com.mediatek.wearable, not served). It keeps the added
 * controllers and listeners and links to the remote device over a classic Bluetooth RFCOMM socket
 * (serial port profile) in both working modes: Controller.send() writes to the socket and every
 * chunk read from it goes to each controller's onReceive(). Connect states: 0 none, 1 listen,
 * 2 connecting, 3 connected, 4 connect failed, 5 connection lost, 6 disconnecting.
 */
public class WearableManager {
    public static final int MODE_SPP = 0;
    public static final int MODE_DOGP = 1;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_CONNECT_LOST = 5;
    public static final int STATE_DISCONNECTING = 6;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static WearableManager instance;

    private final HashSet<Controller> controllers = new HashSet<>();
    private final List<WearableListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BluetoothDevice remoteDevice;
    private volatile int workingMode = MODE_DOGP;
    private volatile int connectState = STATE_NONE;
    private BluetoothSocket socket;

    public static synchronized WearableManager getInstance() {
        if (instance == null) {
            instance = new WearableManager();
        }
        return instance;
    }

    /** The parameters name the app and its configuration; this stand-in needs none of them. */
    public boolean init(boolean isMainProcess, Context context, String appName, int configResId) {
        return true;
    }

    public void destroy() {
        disconnect();
        remoteDevice = null;
    }

    public void addController(Controller controller) {
        synchronized (controllers) {
            if (!controllers.add(controller)) return;
        }
        controller.init();
    }

    public void removeController(Controller controller) {
        synchronized (controllers) {
            if (!controllers.remove(controller)) return;
        }
        controller.tearDown();
    }

    public HashSet<Controller> getControllers() {
        synchronized (controllers) {
            return new HashSet<>(controllers);
        }
    }

    public void registerWearableListener(WearableListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterWearableListener(WearableListener listener) {
        listeners.remove(listener);
    }

    public int getWorkingMode() {
        return workingMode;
    }

    public void switchMode() {
        workingMode = workingMode == MODE_SPP ? MODE_DOGP : MODE_SPP;
        for (WearableListener listener : listeners) listener.onModeSwitch(workingMode);
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(BluetoothDevice device) {
        remoteDevice = device;
        for (WearableListener listener : listeners) listener.onDeviceChange(device);
    }

    public int getConnectState() {
        return connectState;
    }

    /** Opens the link to the remote device on a thread of its own, which then reads from it. */
    public synchronized void connect() {
        final BluetoothDevice device = remoteDevice;
        if (device == null || connectState == STATE_CONNECTING || connectState == STATE_CONNECTED) return;
        setConnectState(STATE_CONNECTING);
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                synchronized (WearableManager.this) {
                    socket = s;
                }
                setConnectState(STATE_CONNECTED);
                read(s.getInputStream());
            } catch (IOException | SecurityException e) {
                closeQuietly(s);
                boolean lost;
                synchronized (WearableManager.this) {
                    lost = socket == s && s != null;
                    if (socket == s) socket = null;
                }
                if (connectState != STATE_NONE) setConnectState(lost ? STATE_CONNECT_LOST : STATE_CONNECT_FAIL);
            }
        }, "WearableManager").start();
    }

    public void disconnect() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (connectState == STATE_NONE) return;
        setConnectState(STATE_DISCONNECTING);
        closeQuietly(s);
        setConnectState(STATE_NONE);
    }

    void write(byte[] frame) {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        try {
            if (s == null) throw new IOException("not connected");
            s.getOutputStream().write(frame);
            s.getOutputStream().flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            if (n == 0) continue;
            byte[] data = Arrays.copyOf(buffer, n);
            for (Controller controller : getControllers()) controller.onReceive(data);
        }
        throw new IOException("closed by remote device");
    }

    private void setConnectState(int state) {
        int old = connectState;
        if (old == state) return;
        connectState = state;
        for (Controller controller : getControllers()) controller.onConnectionStateChange(state);
        for (WearableListener listener : listeners) listener.onConnectChange(old, state);
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
