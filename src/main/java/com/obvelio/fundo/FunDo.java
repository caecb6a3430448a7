/*
 * Public entry point of the library. Its static methods forward initialization, scanning,
 * connecting, disconnecting and notification sending to the KCTBluetoothManager singleton, while
 * with() starts a RequestBuilder bound to a lazily created FunDo instance. It also defines the
 * integer constant groups used across the API, which IntDef annotations check only at compile
 * time. Converters map between the watch-type and device-type numberings, which give the same kind
 * of device different numbers.
 */
package com.obvelio.fundo;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.core.util.Consumer;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ScanCallback;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanSettings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class FunDo {

    /**
     * volatile lets the double-checked locking in get() publish a fully built instance to other
     * threads.
     */
    private static volatile FunDo funDo;
    
    /**
     * Instance-level access to the same manager singleton that the static methods call.
     */
    KCTBluetoothManager getKCTBluetoothManager() {
        return KCTBluetoothManager.getInstance();
    }

    /**
     * Checks once without locking and again under the class lock, so concurrent first calls create
     * only one FunDo.
     */
    private static FunDo get() {
        if (funDo == null) {
            synchronized (FunDo.class) {
                if (funDo == null) {
                    funDo = new FunDo();
                }
            }
        }
        return funDo;
    }

    /**
     * Each call returns a new RequestBuilder, but all of them share the one FunDo instance.
     */
    public static RequestBuilder with(Object object) {
        return new RequestBuilder(get(), object);
    }

    /**
     * The four init overloads differ only in whether an app key and secret and an auto-connect
     * heartbeat interval in milliseconds are passed on to the manager.
     */
    public static void init(Context context) {
        KCTBluetoothManager.getInstance().init( context);
    }

    public static void init(Context context, String appKey, String appSecret) {
        KCTBluetoothManager.getInstance().init(context, appKey, appSecret);
    }

    public static void init(Context context, long autoConnectServiceHeartTimeMillis) {
        KCTBluetoothManager.getInstance().init( context, autoConnectServiceHeartTimeMillis);
    }

    public static void init(Context context, String appKey, String appSecret, long autoConnectServiceHeartTimeMillis) {
        KCTBluetoothManager.getInstance().init(context, appKey, appSecret, autoConnectServiceHeartTimeMillis);
    }

    /**
     * destroy and close both go straight to the manager; neither one resets the FunDo singleton.
     */
    public static void destroy() {
        KCTBluetoothManager.getInstance().destroy();
    }

    /**
     * Toggles the manager's own scan without caller filters, settings or callback, unlike
     * startScan.
     */
    public static void scanDevice(boolean enable) {
        KCTBluetoothManager.getInstance().scanDevice(enable);
    }

    public static void startScan(ScanSettings settings, final ScanCallback callback) {
        KCTBluetoothManager.getInstance().startScan(settings, callback);
    }

    public static void startScan(List<ScanFilter> scanFilters, ScanSettings scanSettings, final ScanCallback callback) {
        KCTBluetoothManager.getInstance().startScan(scanFilters, scanSettings, callback);
    }

    public static void stopScan(final ScanCallback callback) {
        KCTBluetoothManager.getInstance().stopScan(callback);
    }

    /**
     * Shorthand for connect(device, true, true), turning on both monitor and needSync.
     */
    public static void connect(BluetoothLeDevice device) {
        KCTBluetoothManager.getInstance().connect(device, true, true);
    }

    public static void connect(final BluetoothLeDevice device, final boolean monitor, final boolean needSync) {
        KCTBluetoothManager.getInstance().connect(device, monitor, needSync);
    }

    public static List<BluetoothLeDevice> getConnectedLeDevices() {
        return KCTBluetoothManager.getInstance().getConnectedLeDevices();
    }

    /**
     * Both disconnect overloads go to the manager's disConnect_a2d methods; the no-argument form
     * passes no device.
     */
    public static void disconnect(BluetoothLeDevice device) {
        KCTBluetoothManager.getInstance().disConnect_a2d(device);
    }

    public static void disconnect() {
        KCTBluetoothManager.getInstance().disConnect_a2d();
    }

    public static  void close() {
        KCTBluetoothManager.getInstance().close();
    }

    /**
     * notificationType is a boxed Integer rather than an int, and the Boolean outcome arrives
     * through resultCallback from the manager.
     */
    public static void sendNotification(Integer notificationType, String title, String content, String phoneNumber,
                                        final Consumer<Boolean> resultCallback) {
        KCTBluetoothManager.getInstance().sendNotification(notificationType, title, content, phoneNumber, resultCallback);
    }

    /**
     * SOURCE retention keeps the annotation for lint only, so any int still compiles and reaches
     * the converters' default branches at run time.
     */
    @IntDef({WATCH_TYPE_Unknown, WATCH_TYPE_Android, WATCH_TYPE_BLE, WATCH_TYPE_MTK, })
    @Retention(RetentionPolicy.SOURCE)
    public static @interface WatchType{}
    public static final int WATCH_TYPE_Unknown = -1;
    public static final int WATCH_TYPE_Android = 1;
    public static final int WATCH_TYPE_BLE = 2;
    public static final int WATCH_TYPE_MTK = 3;

    /**
     * The two numberings differ: WATCH_TYPE_Android is 1 but DEVICE_TYPE_ANDROID is 3, so
     * watchTypeToDeviceType(1) returns 3. -1 and any unlisted value map to DEVICE_TYPE_UNKNOWN
     * (0).
     */
    public static int watchTypeToDeviceType(@WatchType int watchType) {
        switch (watchType) {
            case WATCH_TYPE_Android:
                return DEVICE_TYPE_ANDROID;
            case WATCH_TYPE_BLE:
                return DEVICE_TYPE_BLE;
            case WATCH_TYPE_MTK:
                return DEVICE_TYPE_MTK;
            default:
                return DEVICE_TYPE_UNKNOWN;
        }
    }

    @IntDef({DEVICE_TYPE_ANDROID, DEVICE_TYPE_BLE, DEVICE_TYPE_MTK, DEVICE_TYPE_MTK_SPP, DEVICE_TYPE_UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public static @interface DeviceType{}
    public static final int DEVICE_TYPE_UNKNOWN = 0;
    public static final int DEVICE_TYPE_BLE = 1;
    public static final int DEVICE_TYPE_MTK = 2;
    public static final int DEVICE_TYPE_ANDROID = 3;
    public static final int DEVICE_TYPE_MTK_SPP = 0x00020002;//131074

    /**
     * Both MTK and MTK_SPP map to WATCH_TYPE_MTK, so a round trip loses information: 131074
     * becomes 3, which then converts to DEVICE_TYPE_MTK, 2. Unlisted values return -1.
     */
    public static int deviceTypeToWatchType(@DeviceType int deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_ANDROID:
                return WATCH_TYPE_Android;
            case DEVICE_TYPE_BLE:
                return WATCH_TYPE_BLE;
            case DEVICE_TYPE_MTK:
            case DEVICE_TYPE_MTK_SPP:
                return WATCH_TYPE_MTK;
            default:
                return WATCH_TYPE_Unknown;
        }
    }

    /**
     * DFU platform codes run from 0 to 10, with -1 for unknown.
     */
    @IntDef({DFU_PLAT_Unknown, DFU_PLAT_Nordic, DFU_PLAT_Dialog, DFU_PLAT_MTK, DFU_PLAT_Android, DFU_PLAT_Beken,
            DFU_PLAT_Pixart, DFU_PLAT_Realtek, DFU_PLAT_OnMicro, DFU_PLAT_Ralmetro, DFU_PLAT_SiFli, DFU_PLAT_Lorvevel})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DFUPlat{}
    public final static int DFU_PLAT_Unknown = -1;
    public final static int DFU_PLAT_Nordic = 0;
    public final static int DFU_PLAT_Dialog = 1;
    public final static int DFU_PLAT_MTK = 2;
    public final static int DFU_PLAT_Android = 3;
    public final static int DFU_PLAT_Beken = 4;
    public final static int DFU_PLAT_Pixart = 5;
    public final static int DFU_PLAT_Realtek = 6;
    public final static int DFU_PLAT_OnMicro = 7;
    public final static int DFU_PLAT_Ralmetro = 8;
    public final static int DFU_PLAT_SiFli = 9;
    public final static int DFU_PLAT_Lorvevel = 10;

    @IntDef({DFU_WAY_DIRECTLY, DFU_WAY_DEVICE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DFUWay{}
    public final static int DFU_WAY_DIRECTLY = 0;
    public final static int DFU_WAY_DEVICE = 1;

    @IntDef({FLASH_DATA_CATEGORY_AGPS, FLASH_DATA_CATEGORY_UI, FLASH_DATA_CATEGORY_FONT, FLASH_DATA_CATEGORY_CLOCK_DIAL,
            FLASH_DATA_CATEGORY_GPS_FIRMWARE, FLASH_DATA_CATEGORY_FREQUENT_CONTACTS, FLASH_DATA_CATEGORY_TP_FIRMWARE,
            FLASH_DATA_CATEGORY_DEVICE_FW, FLASH_DATA_CATEGORY_INVALID,
            FLASH_DATA_CATEGORY_MEDICINE_REMIND, FLASH_DATA_CATEGORY_VITA_COURSE_BP_CO})
    @Retention(RetentionPolicy.SOURCE)
    public static @interface FlashDataCategory{}
    /**
     * Flash data categories run from 0 to 9, and -1 marks an invalid category.
     */
    public static final int FLASH_DATA_CATEGORY_INVALID = -1;
    public static final int FLASH_DATA_CATEGORY_AGPS = 0;
    public static final int FLASH_DATA_CATEGORY_UI = 1;
    public static final int FLASH_DATA_CATEGORY_FONT = 2;
    public static final int FLASH_DATA_CATEGORY_CLOCK_DIAL = 3;
    public static final int FLASH_DATA_CATEGORY_GPS_FIRMWARE = 4;
    public static final int FLASH_DATA_CATEGORY_FREQUENT_CONTACTS = 5;
    public static final int FLASH_DATA_CATEGORY_TP_FIRMWARE = 6;
    public static final int FLASH_DATA_CATEGORY_DEVICE_FW = 7;
    public static final int FLASH_DATA_CATEGORY_MEDICINE_REMIND = 8;
    public static final int FLASH_DATA_CATEGORY_VITA_COURSE_BP_CO = 9;

    @IntDef({GPS_CHIP_TYPE_NONE, GPS_CHIP_TYPE_U_BLOX, GPS_CHIP_TYPE_SONY, GPS_CHIP_TYPE_TECHTOTOP})
    @Retention(RetentionPolicy.SOURCE)
    public static @interface GPSChipType{}
    /**
     * Zero stands for no chip; the chip codes start at 1.
     */
    public static final int GPS_CHIP_TYPE_NONE = 0;
    public static final int GPS_CHIP_TYPE_U_BLOX = 1;
    public static final int GPS_CHIP_TYPE_SONY = 2;
    public static final int GPS_CHIP_TYPE_TECHTOTOP = 3;

    @IntDef({SYNC_HISTORY_TYPE_SLEEP, SYNC_HISTORY_TYPE_HEART_RATE, SYNC_HISTORY_TYPE_STEP, SYNC_HISTORY_TYPE_SPORT, SYNC_HISTORY_TYPE_BLOOD_PRESSURE,
            SYNC_HISTORY_TYPE_ECG, SYNC_HISTORY_TYPE_BLOOD_OXYGEN, SYNC_HISTORY_TYPE_STRESS, SYNC_HISTORY_TYPE_HRV})
    @Retention(RetentionPolicy.SOURCE)
    public static @interface SyncHistoryType{}
    /**
     * History sync types start at 1, so 0 is not a valid sync type here.
     */
    public static final int SYNC_HISTORY_TYPE_SLEEP = 1;
    public static final int SYNC_HISTORY_TYPE_HEART_RATE = 2;
    public static final int SYNC_HISTORY_TYPE_STEP = 3;
    public static final int SYNC_HISTORY_TYPE_SPORT = 4;
    public static final int SYNC_HISTORY_TYPE_BLOOD_PRESSURE = 5;
    public static final int SYNC_HISTORY_TYPE_ECG = 6;
    public static final int SYNC_HISTORY_TYPE_BLOOD_OXYGEN = 7;
    public static final int SYNC_HISTORY_TYPE_STRESS = 8;
    public static final int SYNC_HISTORY_TYPE_HRV = 9;

}
