/*
 * Exposes one shared instance through which an app drives a Bluetooth device: init stores the
 * application context and an init-mode bit set, resolves the app key and secret from arguments or
 * manifest meta-data, sets up logging, enables the LocalBluetoothLEManager profile bits that
 * runtime permissions allow, and builds the KCTBluetoothHelper that does the work. Most other
 * methods check under the instance lock that this helper exists, then forward to it outside the
 * lock. Before init, or after destroy, they log and either return a neutral value or throw
 * IllegalStateException. Overloads fill in defaults and delegate to fuller overloads.
 */
package com.valbelia.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.core.util.Consumer;

import com.obvelio.fundo.WatchFace.WatchFaceCompatInfo;
import com.obvelio.fundo.WatchFace.WatchFaceItem;
import com.obvelio.fundo.WatchFace.WatchFacePushCallback;
import com.obvelio.fundo.WatchFace.WatchFacePushController;
import com.obvelio.fundo.WatchFace.WatchFaceStatus;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;
import com.valbelia.bluetooth.bean.CustomClockDialItem;
import com.valbelia.bluetooth.bean.CustomClockDialStatus;
import com.valbelia.bluetooth.bean.FavoriteContact;
import com.valbelia.bluetooth.bean.FirmwareVersion;
import com.valbelia.bluetooth.bean.MedicineRemindItem;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.bluetooth.callback.IDialogCallback;
import com.valbelia.bluetooth.callback.ILogger;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.callback.ScanCallback;
import com.valbelia.bluetooth.conn.ClockDialPushController;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanSettings;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;
import com.mediatek.leprofiles.LocalBluetoothLEManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KCTBluetoothManager {

    /**
     * Connection state codes. STATE_NONE is also what getConnectState returns before init. The
     * value 1 has no constant, so stateString(1) yields null.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTING = 2;

    /**
     * Bond-authentication states, numbered after the connection states so all state codes share
     * one value space and one lookup map.
     */
    public static final int STATE_BOND_AUTH_IN_PROGRESS = 5;
    public static final int STATE_BOND_AUTH_REJECTED = 6;

    /**
     * Pairing states continue the same numbering, 7 through 10, so stateString can name them
     * alongside the connection states.
     */
    public static final int STATE_PAIRING = 7;
    public static final int STATE_PAIRING_REQUEST = 8;
    public static final int STATE_PAIR_SUCCESS = 9;
    public static final int STATE_PAIR_FAIL = 10;

    /**
     * Maps each state code to its constant's name for logging. It is filled once in the static
     * block below and never changed afterwards.
     */
    private static final SparseArrayCompat<String> STATE_STR_MAP = new SparseArrayCompat<>();

    static {
        // Every STATE_ constant declared above gets an entry here. A new state constant needs a
        // matching put, or stateString returns null for it.
        STATE_STR_MAP.put(STATE_NONE, "STATE_NONE");
        STATE_STR_MAP.put(STATE_CONNECT_FAIL, "STATE_CONNECT_FAIL");
        STATE_STR_MAP.put(STATE_CONNECTED, "STATE_CONNECTED");
        STATE_STR_MAP.put(STATE_CONNECTING, "STATE_CONNECTING");
        STATE_STR_MAP.put(STATE_BOND_AUTH_IN_PROGRESS, "STATE_BOND_AUTH_IN_PROGRESS");
        STATE_STR_MAP.put(STATE_BOND_AUTH_REJECTED, "STATE_BOND_AUTH_REJECTED");
        STATE_STR_MAP.put(STATE_PAIRING, "STATE_PAIRING");
        STATE_STR_MAP.put(STATE_PAIRING_REQUEST, "STATE_PAIRING_REQUEST");
        STATE_STR_MAP.put(STATE_PAIR_SUCCESS, "STATE_PAIR_SUCCESS");
        STATE_STR_MAP.put(STATE_PAIR_FAIL, "STATE_PAIR_FAIL");
    }

    /**
     * Returns the constant name for a state code, for example stateString(3) gives
     * "STATE_CONNECTED". Codes without an entry, such as 1 or a negative value, give null, so
     * callers that print the result should expect null.
     */
    public static String stateString(int state) {
        return STATE_STR_MAP.get(state);
    }

    /**
     * Device-type codes. DEVICE_BLE is the default the short connect overloads pass, and
     * getDeviceType returns DEVICE_NONE before init.
     */
    public static final int DEVICE_NONE = 0;
    public static final int DEVICE_BLE = 1;
    public static final int DEVICE_MTK = 2;
    public static final int DEVICE_ANDROID = 3;
    /**
     * Not contiguous with the other device codes. Lookups go through a sparse map, so the large
     * value needs no dense table.
     */
    public static final int DEVICE_MTK_SPP = 131074;

    /**
     * Name lookup for device-type codes, built once in the static block below and read-only
     * afterwards.
     */
    private static final SparseArrayCompat<String> DEVICE_TYPE_STR_MAP = new SparseArrayCompat<>();

    static {
        DEVICE_TYPE_STR_MAP.put(DEVICE_NONE, "DEVICE_NONE");
        DEVICE_TYPE_STR_MAP.put(DEVICE_BLE, "DEVICE_BLE");
        DEVICE_TYPE_STR_MAP.put(DEVICE_MTK, "DEVICE_MTK");
        DEVICE_TYPE_STR_MAP.put(DEVICE_ANDROID, "DEVICE_ANDROID");
        DEVICE_TYPE_STR_MAP.put(DEVICE_MTK_SPP, "DEVICE_MTK_SPP");
    }

    /**
     * Returns the constant name for a device-type code, or null for a code without an entry, such
     * as 4.
     */
    public static String deviceTypeString(int deviceType) {
        return DEVICE_TYPE_STR_MAP.get(deviceType);
    }

    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "KCTBluetoothManager";

    /**
     * Lazily created shared instance. It is volatile so that a reference published inside the
     * synchronized block in getInstance is fully visible to threads that read it without the lock.
     */
    private static volatile KCTBluetoothManager kctBluetoothManager;
    /**
     * Null until the first init and again after destroy. Nearly every forwarding method tests this
     * field to decide whether it is initialized.
     */
    private KCTBluetoothHelper kctBluetoothHelper;
    /**
     * Application context captured by the first init. The logging methods and the Uri-based pushes
     * read it, so they need init to have run first.
     */
    private Context mContext;
    /**
     * Bit set chosen at init. This class tests only INIT_MODE_DISABLE_LOG_TO_DEFAULT_FILE and
     * INIT_MODE_DISABLE_MTK_WEARABLE_DEVICE; the whole value is also handed to the helper.
     */
    private long mInitMode;
    /**
     * Accumulates every profile bit already passed to LocalBluetoothLEManager.init, so that later
     * calls to initLeProfiles send only bits not yet initialized. Bits are added and never
     * removed, even by destroy.
     */
    private int localBluetoothLEManagerInitFlags;
    /**
     * Null until the first init; initLeProfiles treats null as "not initialized" and throws.
     */
    private Integer targetSdkVersion;

    /**
     * Double-checked locking: the unlocked null test skips the lock after creation, and the second
     * test inside the lock stops two racing threads from each building an instance.
     */
    public static KCTBluetoothManager getInstance() {
        if (kctBluetoothManager == null) {
            synchronized (KCTBluetoothManager.class) {
                if (kctBluetoothManager == null) {
                    kctBluetoothManager = new KCTBluetoothManager();
                }
            }
        }
        return kctBluetoothManager;
    }

    /**
     * Shortest form: passes null key and secret, so both are read from manifest meta-data, and
     * uses INIT_MODE_DEFAULT.
     */
    public void init(Context context) {
        init(context, null, null);
    }

    /**
     * Keys given here take priority over meta-data. A null for either one makes init look that one
     * up in the manifest.
     */
    public void init(Context context, String appKey, String appSecret) {
        init(context, appKey, appSecret, INIT_MODE_DEFAULT);
    }

    /**
     * Lets the caller choose the init-mode bits while still reading the key and secret from
     * manifest meta-data.
     */
    public void init(Context context, long initMode) {
        init(context, null, null, initMode);
    }

    /**
     * Synchronized so that two threads cannot both build a helper. Only the first call, or the
     * first after destroy, uses context, keys and initMode; later calls ignore them and only rerun
     * initLeProfiles, which can add profile bits once more permissions are granted.
     */
    public synchronized void init(Context context, String appKey, String appSecret, long initMode) {
        if (kctBluetoothHelper == null) {
            Log.i(TAG, "init");
            // The application context is kept instead of the given one so that a passed Activity
            // is not held for the life of the singleton.
            mContext = context.getApplicationContext();
            mInitMode = initMode;

            // mContext is set just above, so the logging setters pass their init check here. They
            // lock this monitor again, which is allowed because Java monitors are reentrant.
            setLogToConsole(true);
            // Default-file logging is on unless the caller set
            // INIT_MODE_DISABLE_LOG_TO_DEFAULT_FILE. With INIT_MODE_DEFAULT (0x05) that bit is
            // clear, so the default file is enabled.
            setLogToDefaultFile((mInitMode & INIT_MODE_DISABLE_LOG_TO_DEFAULT_FILE) == 0);

            // Stays null when both keys were supplied, and then the target SDK is read from the
            // context below instead.
            ApplicationInfo applicationInfo = null;
            // The package manager is only queried when at least one of the two keys is missing.
            if (appKey == null || appSecret == null) {
                try {
                    // GET_META_DATA is needed for metaData to be filled in. Without it the lookups
                    // below would find no bundle.
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appKey == null) {
                        // A missing entry gives null and is only logged at info level. An entry
                        // set to the empty string is logged as a warning but is still used as the
                        // key.
                        String _appKey = applicationInfo.metaData.getString("com.obvelio.fundo.sdk.appKey");
                        if (_appKey == null) {
                            Log.i(TAG, "init: meta-data: com.obvelio.fundo.sdk.appKey is null");
                        } else if (_appKey.isEmpty()) {
                            Log.w(TAG, "init: meta-data: com.obvelio.fundo.sdk.appKey is empty");
                        }
                        // Assigned even when null, so the helper may receive a null key; no error
                        // is raised here.
                        appKey = _appKey;
                    }

                    if (appSecret == null) {
                        String _appSecret = applicationInfo.metaData.getString("com.obvelio.fundo.sdk.appSecret");
                        if (_appSecret == null) {
                            Log.i(TAG, "init: meta-data: com.obvelio.fundo.sdk.appSecret is null");
                        } else if (_appSecret.isEmpty()) {
                            Log.w(TAG, "init: meta-data: com.obvelio.fundo.sdk.appSecret is empty");
                        }
                        appSecret = _appSecret;
                    }
                } catch (Throwable e) {
                    // Any failure, such as a NullPointerException when the app declares no
                    // meta-data bundle, is logged for whichever key is still missing. Init then
                    // goes on with null keys instead of failing.
                    if (appKey == null) {
                        Log.w(TAG, "init: meta-data: com.obvelio.fundo.sdk.appkey error: " + Utils.getThrowableMessage(e));
                    }
                    if (appSecret == null) {
                        Log.w(TAG, "init: meta-data: com.obvelio.fundo.sdk.appSecret error: " + Utils.getThrowableMessage(e));
                    }
                }
            }

            // Prefers the ApplicationInfo fetched above. If that lookup was skipped or failed
            // before assignment, the context's own ApplicationInfo supplies the value.
            // initLeProfiles compares this value with 31.
            targetSdkVersion = applicationInfo != null ? applicationInfo.targetSdkVersion : mContext.getApplicationInfo().targetSdkVersion;

            // Runs before the helper is created. It needs targetSdkVersion, which is set on the
            // line above.
            initLeProfiles();

            // The helper receives the resolved keys, which may still be null, together with the
            // mode and target SDK. Once it is non-null, every forwarding method starts working.
            kctBluetoothHelper = new KCTBluetoothHelper(
                    mContext,
                    appKey, appSecret,
                    mInitMode, targetSdkVersion
            );
        } else {
            // On a repeat init only the profile bits are revisited. This lets an app call init
            // again after the user grants Bluetooth or phone permissions.
            initLeProfiles();
        }
    }

    /**
     * Returns true when this call passed new bits to LocalBluetoothLEManager; otherwise returns
     * whether any bits were set earlier. Example: the first call on Android 12+ with only
     * BLUETOOTH_CONNECT granted sends 479 (511 without 0x20). A later call after READ_PHONE_STATE
     * is granted sends just 32.
     */
    public synchronized boolean initLeProfiles() {
        // With this mode bit set the LE profiles are never initialized and the method reports
        // false. It is checked before the init test, so it returns false even before init when
        // mInitMode already holds the bit.
        if ((mInitMode & INIT_MODE_DISABLE_MTK_WEARABLE_DEVICE) != 0) {
            return false;
        }
        // targetSdkVersion is only set by init, so calling this first fails loudly instead of
        // initializing with a null context.
        if (targetSdkVersion == null) throw new IllegalStateException("initLeProfiles: not init. please call init(Context context)");

        // Collects only the bits wanted now that have not been initialized yet.
        int newInitFlag = 0;
        // all profile flags (bits 0..8)
        int initFlag = 511;
        // Permission gating applies only on Android 12 (API 31, S) or newer and only when the app
        // targets 31 or higher. Otherwise all nine bits (511) stay requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final boolean targetAndroid12 = targetSdkVersion >= 31;
            if (targetAndroid12) {
                // Without BLUETOOTH_CONNECT no profile is requested at all. The READ_PHONE_STATE
                // mask below then has no effect, because it clears a bit of zero.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    initFlag = 0;
                    Log.i(TAG, "initLeProfiles: no BLUETOOTH_CONNECT permission");
                }
                // Without READ_PHONE_STATE only bit 0x20 is dropped. Example: 511 & ~0x20 = 479.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    initFlag &= ~0x20;
                    Log.i(TAG, "initLeProfiles: no READ_PHONE_STATE permission");
                }
            }
        }
        // Walks the nine single-bit masks 1, 2, 4 up to 256, keeping each bit that is requested
        // now but absent from the accumulated flags.
        for (int i = 1; i <= 256; i <<= 1) {
            if ((initFlag & i) != 0 && (localBluetoothLEManagerInitFlags & i) == 0) newInitFlag |= i;
        }
        // newInitFlag never shares a bit with the accumulated flags, so whenever it is non-zero it
        // cannot equal them, and the test comes down to "something new to initialize".
        if (newInitFlag != 0 && newInitFlag != localBluetoothLEManagerInitFlags) {
            localBluetoothLEManagerInitFlags |= newInitFlag;
            // Only the newly added bits are passed, so profiles initialized on an earlier call are
            // not initialized a second time.
            LocalBluetoothLEManager.getInstance().init(mContext, newInitFlag);
            return true;
        }
        // Nothing new: reports whether any profile was enabled earlier. On first use with
        // BLUETOOTH_CONNECT denied this is false.
        return localBluetoothLEManagerInitFlags != 0;
    }

    /**
     * Releases the helper and nulls it, which returns the manager to the uninitialized state.
     * Context, mode, target SDK and accumulated profile bits are kept, so a later init builds a
     * new helper but does not repeat profile bits already sent.
     */
    public synchronized void destroy() {
        Log.i(TAG, "destroy KctBluetooth");
        if (kctBluetoothHelper != null) {
            kctBluetoothHelper.destroy();
            kctBluetoothHelper = null;
        }
    }

    /**
     * Needs only the context, not the helper, so it works as soon as init has set mContext. It
     * returns true whenever the context exists, whatever the logger does.
     */
    public boolean setLogToConsole(boolean logToConsole) {
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        Log.getInstance(mContext).setLogToConsole(logToConsole);
        return true;
    }

    /**
     * Unlike setLogToConsole, this passes on the logger's own result, so a false can also come
     * from the log layer after init.
     */
    public boolean setLogToDefaultFile(boolean logToDefaultFile) {
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return Log.getInstance(mContext).setLogToDefaultFile(logToDefaultFile);
    }

    /**
     * Adds a file as a log sink. A null file is rejected before the init check, and the logger's
     * IOException reaches the caller.
     */
    public boolean registerLogTo(File file) throws IOException {
        if (file == null) {
            Log.w(TAG, "File is null");
            return false;
        }
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return Log.getInstance(mContext).register(file);
    }

    /**
     * Removes one file sink. Null is rejected with false, and the result comes from the logger.
     */
    public boolean unregisterLogTo(File file) {
        if (file == null) {
            Log.w(TAG, "File is null");
            return false;
        }
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return Log.getInstance(mContext).unregister(file);
    }

    /**
     * Drops every registered file sink. It reports true whenever init has run, whatever the logger
     * did.
     */
    public boolean unregisterLogToFiles() {
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        Log.getInstance(mContext).unregisterFiles();
        return true;
    }

    /**
     * Adds a custom ILogger sink. Null is rejected with false before the init check.
     */
    public boolean registerLogTo(ILogger iLogger) {
        if (iLogger == null) {
            Log.w(TAG, "ILogger is null");
            return false;
        }
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return Log.getInstance(mContext).register(iLogger);
    }

    /**
     * Removes one custom ILogger. Null gives false, as does calling before init.
     */
    public boolean unregisterLogTo(ILogger iLogger) {
        if (iLogger == null) {
            Log.w(TAG, "ILogger is null");
            return false;
        }
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return Log.getInstance(mContext).unregister(iLogger);
    }

    /**
     * Drops all custom ILogger sinks. It returns true whenever the context exists.
     */
    public boolean unregisterLogToILoggers() {
        synchronized (this) {
            if (mContext == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        Log.getInstance(mContext).unregisterLoggers();
        return true;
    }

    /**
     * Defaults to DEVICE_BLE without auto-connect, pairing or secure bond.
     */
    public void connect(final BluetoothDevice device) {
        connect(device, DEVICE_BLE);
    }

    /**
     * Lets the caller choose the device type while keeping auto-connect off.
     */
    public void connect(final BluetoothDevice device, int deviceType) {
        connect(device, deviceType, false);
    }

    /**
     * Wraps the raw device with its type. pair and secureBond are false and autoConnect becomes
     * the final autoReconnect argument.
     */
    public void connect(final BluetoothDevice device, int deviceType, boolean autoConnect) {
        connect(new BluetoothLeDevice(device, deviceType), false, false, autoConnect);
    }

    /**
     * Note the order: the caller passes autoConnect before pair and secureBond, but the target
     * overload takes it last as autoReconnect.
     */
    public void connect(final BluetoothDevice device, int deviceType, boolean autoConnect, boolean pair, boolean secureBond) {
        connect(new BluetoothLeDevice(device, deviceType), pair, secureBond, autoConnect);
    }

    /**
     * Entry point for an already wrapped device, with both flags false.
     */
    public void connect(final BluetoothLeDevice bluetoothLeDevice) {
        connect(bluetoothLeDevice, false, false);
    }

    public void connect(final BluetoothLeDevice bluetoothLeDevice, boolean pair, boolean secureBond) {
        connect(bluetoothLeDevice, null, pair, secureBond);
    }

    /**
     * Common end of the connect overloads. A null device or missing helper only logs and returns,
     * so connect never reports failure to the caller directly; results arrive through registered
     * IConnectListener instances.
     */
    public void connect(final BluetoothLeDevice bluetoothLeDevice, Boolean pair, boolean secureBond, boolean autoReconnect) {
        if (bluetoothLeDevice == null) {
            Log.w(TAG, "BluetoothLeDevice is null");
            return;
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        // Runs outside the manager lock, so a connect attempt does not hold up other calls on this
        // manager.
        kctBluetoothHelper.connect(bluetoothLeDevice, pair, secureBond, autoReconnect);
    }

    /**
     * Turns the helper's own scan on or off. Before init it only logs.
     */
    public void scanDevice(boolean enable) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.scanDevice(enable);
    }

    /**
     * A null callback is a programming error and throws even before the init check. Before init
     * the method returns false instead of throwing.
     */
    public boolean startScan(ScanSettings settings, ScanCallback callback) throws IllegalArgumentException, IllegalStateException {
        if (callback == null) throw new IllegalArgumentException("callback is null");

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.startScan(settings, callback);
    }

    /**
     * Same as the two-argument form, with filters passed through to the helper unchecked.
     */
    public boolean startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) throws IllegalArgumentException, IllegalStateException {
        if (callback == null) throw new IllegalArgumentException("callback is null");

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.startScan(filters, settings, callback);
    }

    /**
     * The callback identifies which scan to stop, so null throws IllegalArgumentException. Before
     * init it only logs.
     */
    public void stopScan(ScanCallback callback) throws IllegalArgumentException {
        if (callback == null) throw new IllegalArgumentException("callback is null");

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.stopScan(callback);
    }

    /**
     * Defaults: immediate send, no explicit timeout, retry on reconnect allowed.
     */
    public boolean sendCommand_a2d(byte[] data) {
        return sendCommand_a2d(data, true);
    }

    /**
     * Fills in a null timeout and allowRetryOnReconnect true.
     */
    public boolean sendCommand_a2d(byte[] data, boolean isImmediate) {
        return sendCommand_a2d(data, isImmediate, null);
    }

    /**
     * Keeps retry on reconnect enabled while taking a caller-chosen timeout; null means no
     * explicit timeout is passed to the helper.
     */
    public boolean sendCommand_a2d(byte[] data, boolean isImmediate, Long timeout) {
        return sendCommand_a2d(data, isImmediate, timeout, true);
    }

    /**
     * Lets a caller turn off retry on reconnect without giving a timeout.
     */
    public boolean sendCommand_a2d(byte[] data, boolean isImmediate, boolean allowRetryOnReconnect) {
        return sendCommand_a2d(data, isImmediate, null, allowRetryOnReconnect);
    }

    /**
     * Null or empty payloads return false before the init check, so false covers both bad input
     * and "not initialized"; the logs tell them apart.
     */
    public boolean sendCommand_a2d(byte[] data, boolean isImmediate, Long timeout, boolean allowRetryOnReconnect) {
        if (data == null) {
            Log.d(TAG, "the data is null");
            return false;
        }
        if (data.length == 0) {
            Log.d(TAG, "the data is empty");
            return false;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.a2d(data, isImmediate, timeout, allowRetryOnReconnect);
    }

    /**
     * Runs a command from its builder. Null builder or missing helper gives false.
     */
    public boolean exec(Cmd.Builder cmdBuilder) {
        if (cmdBuilder == null) {
            Log.d(TAG, "the cmdBuilder is null");
            return false;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.exec(cmdBuilder);
    }

    /**
     * Runs a ready-built Cmd on the helper's current connection.
     */
    public boolean exec(Cmd cmd) {
        if (cmd == null) {
            Log.d(TAG, "the cmd is null");
            return false;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.exec(cmd);
    }

    /**
     * Targets one device among possibly several connections; both device and cmd must be non-null.
     */
    public boolean exec(BluetoothLeDevice device, Cmd cmd) {
        if (device == null) {
            Log.d(TAG, "the BluetoothLeDevice is null");
            return false;
        }
        if (cmd == null) {
            Log.d(TAG, "the cmd is null");
            return false;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.exec(device, cmd);
    }

    /**
     * Takes the other Cmd type, written with its full package name because the import above
     * already binds the simple name Cmd to the conn package.
     */
    public boolean exec(com.obvelio.fundo.Cmd cmd) {
        if (cmd == null) {
            Log.d(TAG, "the cmd is null");
            return false;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.exec(cmd);
    }

    /**
     * Pushes a whole byte array starting at offset 0.
     */
    public PushFlashDataController pushFlashData(int dataType, int dataID, byte[] data, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(dataType, dataID, data, 0, callback);
    }

    /**
     * Starts at a given offset with no priority and no timeout override.
     */
    public PushFlashDataController pushFlashData(int dataType, int dataID, byte[] data, int startPos, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(dataType, dataID, data, startPos, null, null, callback);
    }

    /**
     * Unlike the stream path, an empty array is allowed and only logged. The offset may equal the
     * length: with 10 bytes, startPos 10 passes and startPos 11 throws. Negative offsets are
     * caught later in the private overload.
     */
    public PushFlashDataController pushFlashData(int dataType, int dataID, byte[] data, int startPos, Integer priority, Long timeout, PushFlashDataCallback callback) throws Exception {
        if (data == null) {
            Log.d(TAG, "pushFlashData: the data is null");
            throw new IllegalArgumentException("the data is null");
        }
        if (data.length == 0) {
            Log.v(TAG, "pushFlashData: the data is empty");
        }
        if (startPos > data.length) {
            Log.d(TAG, "pushFlashData: the offset is greater than data.length");
            throw new IllegalArgumentException("the offset greater than data.length");
        }
        // The int offset widens to long, which selects the public InputStream overload, so
        // closeInputStream is false; the wrapped array needs no closing.
        return pushFlashData(dataType, dataID, new ByteArrayInputStream(data), startPos, priority, timeout, callback);
    }

    /**
     * File form starting at offset 0. Its two ints are passed on in position as dataType and
     * dataID.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, File file, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(mode, dataType, file, 0, callback);
    }

    /**
     * File form with an offset and no priority or timeout.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, File file, int startPos, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(mode, dataType, file, startPos, null, null, callback);
    }

    /**
     * Opens the file here and hands the stream over with closeInputStream true, so after a
     * successful start the helper owns closing it.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, File file, int startPos, Integer priority, Long timeout, PushFlashDataCallback callback) throws Exception {
        if (file == null) {
            Log.d(TAG, "pushFlashData: the file is null");
            throw new IllegalArgumentException("the file is null");
        }
        InputStream inputStream = null;
        try {
            // If the file cannot be opened, inputStream is still null. Calling close then throws a
            // NullPointerException that the inner catch swallows, and the original open error is
            // rethrown.
            inputStream = new FileInputStream(file);
            return pushFlashData(mode, dataType, inputStream, true, startPos, priority, timeout, callback);
        } catch (Throwable e) {
            // Reached when opening the file or the private overload's checks fail, for example a
            // null callback. The stream is closed here because the helper never received
            // ownership.
            try {
                inputStream.close();
            } catch (Throwable e1) {
            }
            throw e;
        }
    }

    /**
     * Uri form starting at offset 0.
     */
    public PushFlashDataController pushFlashData(int type, int id, Uri fileUri, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(type, id, fileUri, 0, callback);
    }

    /**
     * Uri form with an offset and no priority or timeout.
     */
    public PushFlashDataController pushFlashData(int type, int id, Uri fileUri, int startPos, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(type, id, fileUri, startPos, null, null, callback);
    }

    /**
     * Opens the content through mContext, so init must have run first. Before init the
     * NullPointerException from mContext propagates, because inputStream is still null and the
     * close step is skipped.
     */
    public PushFlashDataController pushFlashData(int type, int id, Uri fileUri, int startPos, Integer priority, Long timeout, PushFlashDataCallback callback) throws Exception {
        if (fileUri == null) {
            Log.d(TAG, "pushClockDial: the file Uri is null");
            throw new IllegalArgumentException("the file Uri is null");
        }
        InputStream inputStream = null;
        try {
            // The resolver opens the stream and ownership passes to the helper through
            // closeInputStream true.
            inputStream = mContext.getContentResolver().openInputStream(fileUri);
            return pushFlashData(type, id, inputStream, true, startPos, priority, timeout, callback);
        } catch (Throwable e) {
            // A null check is used here because openInputStream itself may be what failed.
            if (inputStream != null) try {
                inputStream.close();
            } catch (Throwable e1) {
                //ignore
            }
            throw e;
        }
    }

    /**
     * Caller-owned stream starting at offset 0.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, InputStream inputStream, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(mode, dataType, inputStream, 0L, callback);
    }

    /**
     * Caller-owned stream with an offset.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, InputStream inputStream, long startPos, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(mode, dataType, inputStream, startPos, null, null, callback);
    }

    /**
     * Caller-supplied streams are passed with closeInputStream false: the caller keeps
     * responsibility for closing them, even after the push ends.
     */
    public PushFlashDataController pushFlashData(int mode, int dataType, InputStream inputStream, long startPos, Integer priority, Long timeout, PushFlashDataCallback callback) throws Exception {
        return pushFlashData(mode, dataType, inputStream, false, startPos, priority, timeout, callback);
    }

    /**
     * Every pushFlashData overload ends here. It throws instead of returning a status:
     * IllegalArgumentException for a null stream, negative offset or null callback, and
     * IllegalStateException before init. Callers that opened the stream rely on these exceptions
     * to know they must close it.
     */
    private PushFlashDataController pushFlashData(int dataType, int dataID, InputStream inputStream, boolean closeInputStream, long startPos, Integer priority, Long timeout, PushFlashDataCallback callback) throws Exception {
        if (inputStream == null) {
            Log.d(TAG, "pushFlashData: the inputStream is null");
            throw new IllegalArgumentException("the inputStream is null");
        }
        // The byte-array overload already bounds the offset from above. Here only the lower bound
        // 0 is enforced, because a stream's length is not known in advance.
        if (startPos < 0) {
            Log.d(TAG, "pushFlashData: the offset is negative");
            throw new IllegalArgumentException("the offset negative not allowed");
        }
        if (callback == null) {
            Log.d(TAG, "pushFlashData: the callback is null");
            throw new IllegalArgumentException("the callback is null");
        }
        // Unlike the send and exec methods, a missing helper throws here, so a push never silently
        // does nothing.
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "pushFlashData: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        // Returns the helper's controller. Progress and the result arrive through callback, not
        // through a return value.
        return kctBluetoothHelper.pushFlashData(dataType, dataID, inputStream, closeInputStream, startPos, priority, timeout, callback);
    }

    /**
     * Legacy dial API: throws before init and hands the compat info to the consumer when the
     * helper produces it.
     */
    @Deprecated
    public void customClockDialGetCompatInfo(Consumer<CustomClockDialCompatInfo> ret) throws IllegalStateException {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialGetCompatInfo: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.customClockDialGetCompatInfo(ret);
    }

    /**
     * Legacy status query with the same throw-before-init contract.
     */
    @Deprecated
    public void customClockDialGetStatus(Consumer<CustomClockDialStatus> ret) throws IllegalStateException {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialGetStatus: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.customClockDialGetStatus(ret);
    }

    /**
     * Defaults: make the pushed dial current and keep the old one.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(CustomClockDialItem dialItem, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(dialItem, true, true, callback);
    }

    /**
     * Reads dialId from the item, so a null item throws NullPointerException here.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(CustomClockDialItem dialItem, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(dialItem.dialId, setCurrent, keepOld, callback);
    }

    /**
     * Pushes by id with setCurrent and keepOld both true.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(int dialId, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(dialId, true, true, callback);
    }

    /**
     * Adds no background to the id-based push.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(int dialId, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(dialId, setCurrent, keepOld, null, callback);
    }

    /**
     * Treats dialId as unsigned 32-bit. Example: 65535 (0xFFFF) is rejected, 65536 (0x10000)
     * passes, and -1 becomes 4294967295 and also passes.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(int dialId, boolean setCurrent, boolean keepOld, Bitmap background, ClockDialPushCallback callback) throws Exception {
        if ((dialId & 0xFFFFFFFFL) < 0x00010000) {
            Log.d(TAG, "customClockDialPushDial: the dialId invalid");
            throw new IllegalArgumentException("the dialId invalid");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialPushDial: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        // An id-only push: no stream, so closeInputStream is false, no thumbnail, and the optional
        // background is forwarded.
        return kctBluetoothHelper.customClockDialPushDial(dialId, null, false, background, null, setCurrent, keepOld, callback);
    }

    /**
     * Uri dial push with setCurrent and keepOld true.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(Uri fileUri, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(fileUri, true, true, callback);
    }

    /**
     * Like the Uri pushFlashData path, this reads mContext and needs init to have run.
     */
    @Deprecated
    public ClockDialPushController customClockDialPushDial(Uri fileUri, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        if (fileUri == null) {
            Log.d(TAG, "pushClockDial: the file Uri is null");
            throw new IllegalArgumentException("the file Uri is null");
        }
        InputStream inputStream = null;
        try {
            // The stream is handed over with closeInputStream true, so the helper closes it after
            // a successful start; on failure the catch below closes it.
            inputStream = mContext.getContentResolver().openInputStream(fileUri);
            return customClockPush_inner(inputStream, true, setCurrent, keepOld, callback);
        } catch (Throwable e) {
            if (inputStream != null) try {
                inputStream.close();
            } catch (Throwable e1) {
            }
            throw e;
        }
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(File file, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(file, true, true, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(File file, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        if (file == null) {
            Log.d(TAG, "pushClockDial: the file is null");
            throw new IllegalArgumentException("the file is null");
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return customClockPush_inner(inputStream, true, setCurrent, keepOld, callback);
        } catch (Throwable e) {
            try {
                inputStream.close();
            } catch (Throwable e1) {
            }
            throw e;
        }
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(byte[] data, ClockDialPushCallback callback) throws Exception {
        return customClockDialPushDial(data, true, true, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(byte[] data, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        if (data == null) {
            Log.d(TAG, "pushClockDial: the data is null");
            throw new IllegalArgumentException("the data is null");
        }
        if (data.length == 0) {
            Log.d(TAG, "pushClockDial: the data is empty");
            throw new IllegalArgumentException("the data is empty");
        }
        // Goes through the public InputStream overload, so closeInputStream is false; the
        // array-backed stream needs no closing.
        return customClockDialPushDial(new ByteArrayInputStream(data), setCurrent, keepOld, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(InputStream inputStream, ClockDialPushCallback callback) throws Exception {
        return customClockPush_inner(inputStream, false, true, true, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPushDial(InputStream inputStream, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        return customClockPush_inner(inputStream, false, setCurrent, keepOld, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPushBackground(Bitmap background, ClockDialPushCallback callback) throws Exception {
        if (background == null) {
            Log.d(TAG, "pushClockDialBackground: the background bitmap is null");
            throw new IllegalArgumentException("the background bitmap is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialPushBackground: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.customClockDialPushDial(null, null, false, background, null, false, false, callback);
    }

    @Deprecated
    public ClockDialPushController customClockDialPush(File file, Bitmap background, Bitmap thumb, ClockDialPushCallback callback) throws Exception {
        if (file == null) {
            Log.d(TAG, "pushClockDial: the file is null");
            throw new IllegalArgumentException("the file is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "pushFlashData: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Pushes file, background and thumbnail together with setCurrent and keepOld true,
            // passing closeInputStream false for the stream opened here.
            return kctBluetoothHelper.customClockDialPushDial(null, inputStream, false, background, thumb, true, true, callback);
        } catch (Throwable e) {
            try {
                inputStream.close();
            } catch (Throwable e1) {
            }
            throw e;
        }
    }

    @Deprecated
    private ClockDialPushController customClockPush_inner(InputStream inputStream, boolean closeInputStream, boolean setCurrent, boolean keepOld, ClockDialPushCallback callback) throws Exception {
        if (inputStream == null) {
            Log.d(TAG, "pushClockDial: the inputStream is null");
            throw new IllegalArgumentException("the inputStream is null");
        }
        if (callback == null) {
            Log.d(TAG, "pushClockDial: the callback is null");
            throw new IllegalArgumentException("the callback is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "pushClockDial: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.customClockDialPushDial(null, inputStream, closeInputStream, null, null, setCurrent, keepOld, callback);
    }

    @Deprecated
    public void customClockDialSwitchTo(int dialId, Consumer<Boolean> ret) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialSwitchTo: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.customClockDialSwitchTo(dialId, ret);
    }

    @Deprecated
    public void customClockDialDeleteDial(int dialId, Consumer<Boolean> ret) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialDeleteDial: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.customClockDialDeleteDial(dialId, ret);
    }

    @Deprecated
    public void customClockDialDeleteBackground(Consumer<Boolean> ret) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialDeleteBackground: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.customClockDialDeleteBackground(ret);
    }

    @Deprecated
    public List<CustomClockDialItem> customClockDialDownloadDialItemList(CustomClockDialCompatInfo compatInfo) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialDownloadDialItemList: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        return kctBluetoothHelper.customClockDialDownloadDialItemList(compatInfo);
    }

    //下载表盘预览图
    @Deprecated
    public void customClockDialDownloadDialPreview(CustomClockDialItem dialItem, File dest) throws Exception {
        // Downloads the dial preview image into dest using the shared watch-face download and the
        // "preview" file kind.
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "customClockDialDownloadDialPreview: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        // A null dialItem throws NullPointerException here, after the init check.
        kctBluetoothHelper.watchFaceDownloadFile(dialItem.dialId, dest, "preview");
    }

    /**
     * Asks the helper for compat info. Before init it throws rather than calling ret.
     */
    public void watchFaceGetCompatInfo(Consumer<WatchFaceCompatInfo> ret) throws IllegalStateException {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceGetCompatInfo: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.watchFaceGetCompatInfo(ret);
    }

    /**
     * Reports the current watch-face status through ret. Before init it throws.
     */
    public void watchFaceGetStatus(Consumer<WatchFaceStatus> ret) throws IllegalStateException {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceGetStatus: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.watchFaceGetStatus(ret);
    }

    /**
     * Pushes a catalogue face without background or thumbnail.
     */
    public WatchFacePushController watchFacePush(WatchFaceItem watchFaceItem, WatchFacePushCallback callback) throws Exception {
        // The cast picks the single-Bitmap overload; a bare null would match both the Bitmap and
        // the Bitmap[] forms and not compile.
        return watchFacePush(watchFaceItem, (Bitmap) null, callback);
    }

    /**
     * A single background is wrapped in a one-element array, and null stays null instead of
     * becoming an array holding null.
     */
    public WatchFacePushController watchFacePush(WatchFaceItem watchFaceItem, Bitmap background, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(watchFaceItem, background == null ? null : new Bitmap[]{background}, callback);
    }

    public WatchFacePushController watchFacePush(WatchFaceItem watchFaceItem, Bitmap[] backgrounds, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(watchFaceItem, backgrounds, null, callback);
    }

    /**
     * Reads faceId from the item, so a null item throws NullPointerException.
     */
    public WatchFacePushController watchFacePush(WatchFaceItem watchFaceItem, Bitmap background, Bitmap thumb, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(watchFaceItem.faceId, background == null ? null : new Bitmap[]{background}, thumb, callback);
    }

    public WatchFacePushController watchFacePush(WatchFaceItem watchFaceItem, Bitmap[] backgrounds, Bitmap thumb, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(watchFaceItem.faceId, backgrounds, thumb, callback);
    }

    /**
     * Id-only push; the cast again selects the single-Bitmap overload.
     */
    public WatchFacePushController watchFacePush(int faceId, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(faceId, (Bitmap) null, callback);
    }

    public WatchFacePushController watchFacePush(int faceId, Bitmap background, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(faceId, background == null ? null : new Bitmap[]{background}, callback);
    }

    public WatchFacePushController watchFacePush(int faceId, Bitmap[] backgrounds, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(faceId, backgrounds, null, callback);
    }

    public WatchFacePushController watchFacePush(int faceId, Bitmap background, Bitmap thumb, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(faceId, background == null ? null : new Bitmap[]{background}, thumb, callback);
    }

    /**
     * Id-based pushes send no stream, with closeInputStream true, setCurrent true and keepOld
     * true.
     */
    public WatchFacePushController watchFacePush(int faceId, Bitmap[] backgrounds, Bitmap thumb, WatchFacePushCallback callback) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFacePush: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.watchFacePush(faceId, null, true, backgrounds, thumb, true, true, callback);
    }

    /**
     * Full-control form: wraps one background into an array and keeps every other argument
     * unchanged.
     */
    public WatchFacePushController watchFacePush(Integer faceId, InputStream inputStream, boolean closeInputStream, Bitmap background, Bitmap thumb, boolean setCurrent, boolean keepOld, WatchFacePushCallback callback) throws Exception {
        return watchFacePush(faceId, inputStream, closeInputStream, background == null ? null : new Bitmap[]{background}, thumb, setCurrent, keepOld, callback);
    }

    /**
     * Accepts a nullable faceId and a caller-chosen closeInputStream. With true the helper takes
     * ownership of the stream; with false the caller must close it.
     */
    public WatchFacePushController watchFacePush(Integer faceId, InputStream inputStream, boolean closeInputStream, Bitmap[] backgrounds, Bitmap thumb, boolean setCurrent, boolean keepOld, WatchFacePushCallback callback) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFacePush: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.watchFacePush(faceId, inputStream, closeInputStream, backgrounds, thumb, setCurrent, keepOld, callback);
    }

    /**
     * Switches the device to an installed face. The result arrives through ret.
     */
    public void watchFaceSwitchTo(int faceId, Consumer<Boolean> ret) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceSwitchTo: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.watchFaceSwitchTo(faceId, ret);
    }

    /**
     * Deletes a face by id. The result arrives through ret.
     */
    public void watchFaceDelete(int faceId, Consumer<Boolean> ret) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceDelete: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.watchFaceDelete(faceId, ret);
    }

    /**
     * Background-only push: no face id and no stream, with setCurrent and keepOld true.
     */
    public WatchFacePushController watchFacePushBackground(Bitmap background, WatchFacePushCallback callback) throws Exception {
        if (background == null) {
            Log.d(TAG, "watchFacePushBackground: the background bitmap is null");
            throw new IllegalArgumentException("the background bitmap is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFacePushBackground: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.watchFacePush(null, null, true, new Bitmap[]{background}, null, true, true, callback);
    }

    /**
     * Both the item and the background are checked before the init test, so bad arguments throw
     * IllegalArgumentException even before init.
     */
    public WatchFacePushController watchFacePushBackground(WatchFaceItem watchFaceItem, Bitmap background, WatchFacePushCallback callback) throws Exception {
        if (watchFaceItem == null) {
            Log.d(TAG, "watchFacePushBackground: the WatchFaceItem is null");
            throw new IllegalArgumentException("the WatchFaceItem is null");
        }
        if (background == null) {
            Log.d(TAG, "watchFacePushBackground: the background bitmap is null");
            throw new IllegalArgumentException("the background bitmap is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFacePushBackground: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        // The single background is wrapped in an array and tied to this item's faceId.
        return kctBluetoothHelper.watchFacePush(watchFaceItem.faceId, null, true, new Bitmap[]{background}, null, true, true, callback);
    }

    /**
     * Removes the custom background. Unlike most members of this group it declares no checked
     * exception but still throws IllegalStateException before init.
     */
    public void watchFaceDeleteBackground(Consumer<Boolean> ret) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceDeleteBackground: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.watchFaceDeleteBackground(ret);
    }

    /**
     * Reuses the legacy dial-list download and converts each entry into a WatchFaceItem. A null
     * compatInfo throws NullPointerException while the request is being built.
     */
    public List<WatchFaceItem> watchFaceDownloadItemList(WatchFaceCompatInfo compatInfo) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceDownloadItemList: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        List<WatchFaceItem> ret = new ArrayList<>();
        // Copies the compat fields into the legacy request type, with a fixed false in the third
        // position.
        List<CustomClockDialItem> customClockDialItems = kctBluetoothHelper.customClockDialDownloadDialItemList(new CustomClockDialCompatInfo(
                compatInfo.seriesNumber,
                compatInfo.supportCustomFace, false, compatInfo.screenW, compatInfo.screenH,
                compatInfo.feature));
        // An empty catalogue gives a new empty list, never null; a null list from the helper would
        // throw here instead.
        if (customClockDialItems.isEmpty()) return ret;

        for (CustomClockDialItem i : customClockDialItems) {
            // Field-by-field copy keeps order, so the result lines up index for index with the
            // downloaded catalogue.
            ret.add(new WatchFaceItem(i.dialId, i.name, i.feature, i.width, i.height, i.dialFileSize, i.isCircle, i.supportSwitchBg, i.supportMultiBg));
        }
        return ret;
    }

    //下载表盘预览图
    public void watchFaceDownloadPreview(WatchFaceItem watchFaceItem, File dest) throws Exception {
        // Downloads the full preview image into dest using the "preview" file kind.
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceDownloadPreview: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        // A null item throws NullPointerException here, after the init check.
        kctBluetoothHelper.watchFaceDownloadFile(watchFaceItem.faceId, dest, "preview");
    }

    //下载表盘无背景预览图
    public void watchFaceDownloadPreviewForeground(WatchFaceItem watchFaceItem, File dest) throws Exception {
        // Downloads the foreground-only preview, without background, into dest.
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceDownloadPreviewForeground: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        // The "transPreview" kind selects this variant on the same download path the plain preview
        // uses.
        kctBluetoothHelper.watchFaceDownloadFile(watchFaceItem.faceId, dest, "transPreview");
    }

    /**
     * Asks the helper how many backgrounds the face accepts on this device. A null item throws
     * IllegalArgumentException; compatInfo is passed on unchecked.
     */
    public int watchFaceMaxBackgroundNumber(WatchFaceCompatInfo compatInfo, WatchFaceItem watchFaceItem) {
        if (watchFaceItem == null) {
            Log.d(TAG, "watchFaceMaxBackgroundNumber: the WatchFaceItem is null");
            throw new IllegalArgumentException("the WatchFaceItem is null");
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "watchFaceMaxBackgroundNumber: not init. please call init(Context context, String appKey)");
                throw new IllegalStateException("not init. please call init(Context context, String appKey)");
            }
        }
        return kctBluetoothHelper.watchFaceMaxBackgroundNumber(compatInfo, watchFaceItem);
    }

    /**
     * Hands medicine reminders to the helper as a flash push. The varargs items are forwarded as
     * an array and the controller is returned.
     */
    public PushFlashDataController medicineRemindPush(PushFlashDataCallback pushFlashDataCallback, MedicineRemindItem... items) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "medicineRemindPush: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.medicineRemindPush(pushFlashDataCallback, items);
    }

    /**
     * Consumer-based form: the adapter below turns push callbacks into two optional consumers and
     * drops progress. The controller is not returned, so this form gives no handle for cancelling.
     */
    public void medicineRemindPush(Consumer<Void> onSuccess, Consumer<Throwable> onError, MedicineRemindItem... items) throws Exception {
        medicineRemindPush(
                new PushFlashDataCallback() {
                    @Override
                    public void onCancelled(PushFlashDataController pushFlashDataController) {
                        // Cancellation is reported as an error with OperationCanceledException, so
                        // callers detect it by type inside onError.
                        if (onError != null) onError.accept(new OperationCanceledException());
                    }

                    @Override
                    public void onSuccess(PushFlashDataController pushFlashDataController) {
                        // onSuccess gets null, because a Consumer<Void> carries no payload.
                        if (onSuccess != null) onSuccess.accept(null);
                    }

                    @Override
                    public void onError(PushFlashDataController pushFlashDataController, Throwable e) {
                        if (onError != null) onError.accept(e);
                    }

                    // The pre-push and progress callbacks are left empty, because this form
                    // reports only the outcome.
                    @Override
                    public void onPrePush(PushFlashDataController pushFlashDataController, long offset, long remain) {

                    }

                    @Override
                    public void onProgress(PushFlashDataController pushFlashDataController, int dataType, int dataId, long datatitalCount, long removeCount) {

                    }
                },
                items
        );
    }

    /**
     * Pushes favourite contacts with a full callback and returns the controller.
     */
    public PushFlashDataController favoriteContactsPush(PushFlashDataCallback pushFlashDataCallback, FavoriteContact... items) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "favoriteContactsPush: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        return kctBluetoothHelper.favoriteContactsPush(pushFlashDataCallback, items);
    }

    /**
     * Same consumer adapter as the medicine form: cancel becomes an OperationCanceledException
     * through onError and progress is ignored.
     */
    public void favoriteContactsPush(Consumer<Void> onSuccess, Consumer<Throwable> onError, FavoriteContact... items) throws Exception {
        favoriteContactsPush(
                new PushFlashDataCallback() {
                    @Override
                    public void onCancelled(PushFlashDataController pushFlashDataController) {
                        if (onError != null) onError.accept(new OperationCanceledException());
                    }

                    @Override
                    public void onSuccess(PushFlashDataController pushFlashDataController) {
                        if (onSuccess != null) onSuccess.accept(null);
                    }

                    @Override
                    public void onError(PushFlashDataController pushFlashDataController, Throwable e) {
                        if (onError != null) onError.accept(e);
                    }

                    @Override
                    public void onPrePush(PushFlashDataController pushFlashDataController, long offset, long remain) {

                    }

                    @Override
                    public void onProgress(PushFlashDataController pushFlashDataController, int dataType, int dataId, long datatitalCount, long removeCount) {

                    }
                },
                items
        );
    }

    /**
     * Forwards a notification; every text argument is passed through unchecked and the outcome
     * arrives through ret.
     */
    public void sendNotification(Integer type, String title, String msg, String km, Consumer<Boolean> ret) throws IllegalStateException {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "sendNotification: not init. please call init(Context context)");
                throw new IllegalStateException("not init. please call init(Context context)");
            }
        }
        kctBluetoothHelper.sendNotification(type, title, msg, km, ret);
    }

    /**
     * Disconnects with no particular device chosen.
     */
    public void disConnect_a2d() {
        disConnect_a2d(null);
    }

    /**
     * Logs and asks the helper to disconnect with false as the second argument; close sends null
     * and true instead.
     */
    public void disConnect_a2d(BluetoothLeDevice bluetoothLeDevice) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        Log.i(TAG, "disConnect_a2d");
        kctBluetoothHelper.disconnect(bluetoothLeDevice, false);
    }

    /**
     * Asks the helper to clear stored bond authentication data. Before init it only logs.
     */
    public void cleanBondAuthInfo() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        Log.i(TAG, "cleanBondAuthInfo()");
        kctBluetoothHelper.cleanBondAuthInfo();
    }

    /**
     * Returns STATE_NONE before init, so callers cannot tell "never initialized" from "not
     * connected" by this value alone.
     */
    public int getConnectState() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return STATE_NONE;
            }
        }
        return kctBluetoothHelper.getConnectState();
    }

    /**
     * False before init, otherwise the helper's flag.
     */
    public boolean isDfuMode() {
        // 是否是升级模式
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "isDfuMode: not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.isDfuMode();
    }

    /**
     * Registers a connection listener. Before init the listener is dropped without error, so init
     * must come first.
     */
    public void registerListener(IConnectListener listener) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.registerListener(listener);
    }

    /**
     * Unregisters a listener; before init this only logs.
     */
    public void unregisterListener(IConnectListener listener) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.unregisterListener(listener);
    }

    /**
     * Null both before init and when the helper has no connected device.
     */
    public BluetoothLeDevice getConnectLeDevice() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getConnectLeDevice();
    }

    /**
     * Unwraps the platform BluetoothDevice, returning null whenever there is no wrapped device.
     */
    public BluetoothDevice getConnectDevice() {
        BluetoothLeDevice bluetoothLeDevice = getConnectLeDevice();
        return bluetoothLeDevice == null ? null : bluetoothLeDevice.getDevice();
    }

    /**
     * Before init this returns null rather than an empty list, so callers must null-check.
     */
    public List<BluetoothLeDevice> getConnectedLeDevices() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getConnectedLeDevices();
    }

    /**
     * Disconnects through the same helper call as disConnect_a2d, but with null and true as
     * arguments.
     */
    public void close() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.disconnect(null, true);
    }

    /**
     * Legacy dialog toggle, forwarded to setDialog.
     */
    @Deprecated
    public void setDilog(boolean show, IDialogCallback mCallback) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.setDialog(show, mCallback);
    }

    /**
     * DEVICE_NONE before init, otherwise the helper's current device type.
     */
    public int getDeviceType() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return DEVICE_NONE;
            }
        }
        return kctBluetoothHelper.getDeviceType();
    }

    /**
     * Returns null before init rather than throwing.
     */
    @Deprecated
    public byte[] getFlash_data() throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getFlash_data: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getFlash_data();
    }

    /**
     * 0 before init, otherwise the helper's chip type.
     */
    public int getGPSChipType() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getGPSChipType: not init. please call init(Context context)");
                return 0;
            }
        }
        return kctBluetoothHelper.getGPSChipType();
    }

    /**
     * Uses the chip type from getGPSChipType; before init that is 0, and the final overload then
     * returns null.
     */
    public byte[] getAGPS_data() throws Exception {
        return getAGPS_data(getGPSChipType(), null);
    }

    /**
     * Same as the no-argument form, with a location passed through.
     */
    public byte[] getAGPS_data(Location location) throws Exception {
        return getAGPS_data(getGPSChipType(), location);
    }

    /**
     * Caller-chosen type without a location.
     */
    public byte[] getAGPS_data(int type) throws Exception {
        return getAGPS_data(type, null);
    }

    /**
     * All getAGPS_data overloads end here, returning null before init.
     */
    public byte[] getAGPS_data(int type, Location location) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getAGPS_data: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getAGPS_data(type, location);
    }

    /**
     * 0 before init.
     */
    public int getWeatherSupportType() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return 0;
            }
        }
        return kctBluetoothHelper.getWeatherSupportType();
    }

    /**
     * False before init.
     */
    public boolean supportLongMessagePush() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.supportLongMessagePush();
    }

    /**
     * 0 before init.
     */
    public int getAlarmClockVersion() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getAlarmClockVersion: not init. please call init(Context context)");
                return 0;
            }
        }
        return kctBluetoothHelper.getAlarmClockVersion();
    }

    /**
     * Forwards drawTime; null before init.
     */
    public int[] getEcgData(int drawTime) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getEcgData(drawTime);
    }

    /**
     * Typed variant; null before init.
     */
    public int[] getEcgData(int drawTime, int type) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getEcgData(drawTime, type);
    }

    /**
     * Legacy check for an upgrade by app id; null before init.
     */
    @Deprecated
    public String checkDFU_upgrade(int appID) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "checkDFU_upgrade: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.checkDFU_upgrade(appID);
    }

    /**
     * Legacy fetch of upgrade data at an address; null before init.
     */
    @Deprecated
    public byte[] getDFU_data(int dataAddr) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getDFU_data: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getDFU_data(dataAddr);
    }

    /**
     * Legacy variant returning a String; null before init.
     */
    @Deprecated
    public String getDFU_dataForBK(int appID) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getDFU_dataForBK: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getDFU_dataForBK(appID);
    }

    /**
     * Looks up the newest firmware for a device type and series; null before init.
     */
    public FirmwareVersion getNewestFirmwareVersion(int deviceType, String seriesNumber) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "getNewestFirmwareVersion: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.getNewestFirmwareVersion(deviceType, seriesNumber);
    }

    //返回升级包文件地址
    public File downloadFirmware(FirmwareVersion firmwareVersion) throws Exception {
        // A null version throws, but a missing helper only returns null, so callers must handle
        // both.
        if (firmwareVersion == null) {
            Log.d(TAG, "downloadFirmware: the FirmwareVersion is null");
            throw new IllegalArgumentException("the FirmwareVersion is null");
        }

        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "downloadFirmware: not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.downloadFirmware(firmwareVersion);
    }

    //根据地址key，升级DFU
    @Deprecated
    public KCTDFUServiceController upgrade_DFU(String filePath, String address) throws IllegalArgumentException {
        // Each path overload wraps the path in a File and defaults forceOTA to false.
        return upgrade_DFU(filePath, address, false);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(String filePath, BluetoothDevice device) {
        return upgrade_DFU(filePath, device, false);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(File file, String address) throws IllegalArgumentException {
        return upgrade_DFU(file, address, false);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(File file, BluetoothDevice device) {
        return upgrade_DFU(file, device, false);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(Uri fileUri, String address) throws IllegalArgumentException {
        return upgrade_DFU(fileUri, address, false);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(Uri fileUri, BluetoothDevice device) {
        return upgrade_DFU(fileUri, device, false);
    }

    /**
     * Builds a File from the path; an empty or missing path is not checked here.
     */
    @Deprecated
    public KCTDFUServiceController upgrade_DFU(String filePath, String address, boolean forceOTA) throws IllegalArgumentException {
        return upgrade_DFU(new File(filePath), address, forceOTA);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(String filePath, BluetoothDevice device, boolean forceOTA) {
        return upgrade_DFU(new File(filePath), device, forceOTA);
    }

    /**
     * Routes a File to the address-based private overload with a null Uri.
     */
    @Deprecated
    public KCTDFUServiceController upgrade_DFU(File file, String address, boolean forceOTA) throws IllegalArgumentException {
        return upgrade_DFU(null, file, address, forceOTA);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(File file, BluetoothDevice device, boolean forceOTA) {
        return upgrade_DFU(null, file, device, forceOTA);
    }

    /**
     * Routes a Uri to the address-based private overload with a null File.
     */
    @Deprecated
    public KCTDFUServiceController upgrade_DFU(Uri fileUri, String address, boolean forceOTA) throws IllegalArgumentException {
        return upgrade_DFU(fileUri, null, address, forceOTA);
    }

    @Deprecated
    public KCTDFUServiceController upgrade_DFU(Uri fileUri, BluetoothDevice device, boolean forceOTA) {
        return upgrade_DFU(fileUri, null, device, forceOTA);
    }

    /**
     * Needs either a Uri or a File and a non-empty address. Every failure returns null instead of
     * throwing, despite the throws clause.
     */
    @Deprecated
    private KCTDFUServiceController upgrade_DFU(Uri fileUri, File file, String address, boolean forceOTA) throws IllegalArgumentException {
        if (fileUri == null && file == null) {
            Log.e(TAG, "one of Uri and File must non null");
            return null;
        }
        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(address)) {
            Log.e(TAG, "address is empty");
            return null;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.upgrade_DFU(fileUri, file, address, forceOTA);
    }

    /**
     * Device-based twin of the address form, with the same null-return rules.
     */
    @Deprecated
    private KCTDFUServiceController upgrade_DFU(Uri fileUri, File file, BluetoothDevice device, boolean forceOTA) {
        if (fileUri == null && file == null) {
            Log.e(TAG, "one of Uri and File must non null");
            return null;
        }
        if (device == null) {
            Log.e(TAG, "device is null");
            return null;
        }
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.upgrade_DFU(fileUri, file, device, forceOTA);
    }

    /**
     * Registers a legacy upgrade progress listener; before init only logs.
     */
    @Deprecated
    public void registerDFUProgressListener(IDFUProgressCallback progressCallback) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.registerDFUProgressListener(progressCallback);
    }

    /**
     * Removes the legacy progress listener.
     */
    @Deprecated
    public void unregisterDFUProgressListener() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.unregisterDFUProgressListener();
    }

    /**
     * Legacy connect helper; false before init.
     */
    @Deprecated
    public boolean hidConnect(BluetoothDevice device) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "hidConnect: not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.hidConnect(device);
    }

    /**
     * Legacy disconnect helper; false before init.
     */
    @Deprecated
    public boolean hidDisConnect(BluetoothDevice device) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "hidDisConnect: not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.hidDisConnect(device);
    }

    /**
     * Returns the helper's result; false before init.
     */
    public boolean unPair(BluetoothDevice device) {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.unPair(device);
    }

    /**
     * Legacy name kept as a plain alias of getMtu.
     */
    @Deprecated
    public int getBluetoothGattMtu() {
        return getMtu();
    }

    /**
     * Before init this reports 23. Otherwise it adds 3 to the helper's value, so a helper value of
     * 20 also gives 23.
     */
    public int getMtu() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return 23;
            }
        }
        return kctBluetoothHelper.getMtu() + 3;
    }

    /**
     * Reports 190 before init, otherwise the helper's value.
     */
    public int getSupportedPktLength() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return 190;
            }
        }
        return kctBluetoothHelper.getSupportedPktLength();
    }

    /**
     * False before init.
     */
    public boolean isPktLengthExchanged() {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "isPktLengthExchanged: not init. please call init(Context context)");
                return false;
            }
        }
        return kctBluetoothHelper.isPktLengthExchanged();
    }


    /**
     * Passes the byte array to the helper's cmprs1 and returns its result; null before init.
     */
    public byte[] cmprs1(byte[] bytes) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.cmprs1(bytes);
    }

    /**
     * Passes both arguments to the helper's dcmprs1; null before init.
     */
    public byte[] dcmprs1(byte[] compressed_bytes, int uncompressed_size) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return null;
            }
        }
        return kctBluetoothHelper.dcmprs1(compressed_bytes, uncompressed_size);
    }

    /**
     * Stream form: before init it returns without touching either stream, so the caller must check
     * init or confirm output separately.
     */
    public void cmprs1(InputStream inputStream, OutputStream outputStream, int extraMemLimit) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.cmprs1(inputStream, outputStream, extraMemLimit);
    }

    /**
     * Stream form of dcmprs1; before init it returns without reading or writing.
     */
    public void dcmprs1(InputStream compressedInputStream, OutputStream outputStream, int extraMemLimit) throws Exception {
        synchronized (this) {
            if (kctBluetoothHelper == null) {
                Log.e(TAG, "not init. please call init(Context context)");
                return;
            }
        }
        kctBluetoothHelper.dcmprs1(compressedInputStream, outputStream, extraMemLimit);
    }

    /**
     * Single-bit init-mode flags placed at bit 16 and above (for example 1<<24, 1<<16, 1<<32 to
     * 1<<34, 1<<40 to 1<<43, 1<<48, 1<<52), so they never collide with the scan bits 0 to 3 below.
     */
    public static final long INIT_MODE_BOND_AUTH_ALWAYS_HIDE = 16777216;
    public static final long INIT_MODE_RETRY_CONNECT_ON_GATT_133_ERROR = 65536;
    public static final long INIT_MODE_DISPATCH_DATA_ON_NON_UI_THREAD = 8589934592L;
    public static final long INIT_MODE_DISPATCH_DATA_ON_CMD_TIMEOUT = 4294967296L;
    public static final long INIT_MODE_CALLBACK_ON_NON_UI_THREAD = 17179869184L;
    /**
     * Read by init: when set, default-file logging is turned off.
     */
    public static final long INIT_MODE_DISABLE_LOG_TO_DEFAULT_FILE = 0x1000000000000L;
    public static final long INIT_MODE_DISABLE_LAZY_INIT_MTK_WEARABLE_LIB = 0x40000000000L;
    public static final long INIT_MODE_DISABLE_MTK_GET0_ON_CONNECTED = 0x10000000000L;
    /**
     * Read by initLeProfiles: when set, no profile bits are ever sent to LocalBluetoothLEManager.
     */
    public static final long INIT_MODE_DISABLE_MTK_WEARABLE_DEVICE = 0x20000000000L;
    public static final long INIT_MODE_EN_MTK_BT_SMS = 0x80000000000L;
    /**
     * The odd lower-case "mode" in the name is part of the public constant name and must stay as
     * written.
     */
    public static final long INIT_mode_DISABLE_CHECK_APPKEY = 1L << 52;

    /**
     * Scan bits occupy 0 to 3 and combine with the flags above by OR.
     */
    public static final long INIT_MODE_SCAN_CONTAIN_BLE = 0x01;
    public static final long INIT_MODE_SCAN_CONTAIN_Android = 0x02;
    public static final long INIT_MODE_SCAN_CONTAIN_MTK = 0x04;
    public static final long INIT_MODE_SCAN_CONTAIN_HENG_YUN = 0x08;

    /**
     * 0x05 = BLE | MTK, and 0x0F turns on all four scan bits.
     */
    public static final long INIT_MODE_SCAN_DEFAULT = 0x05;
    public static final long INIT_MODE_SCAN_FULL = 0x0F;

    /**
     * The default init mode equals the default scan set, 0x05, with no higher flags, so defaults
     * keep default-file logging and LE profile setup enabled.
     */
    public static final long INIT_MODE_DEFAULT = 0x05;
    public static final long INIT_MODE_FULL = 0x0F;


}
