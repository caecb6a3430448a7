/*
 * Wraps private SharedPreferences files, named per call, behind generic typed putters and getters
 * and named accessors for the user's profile, the bound watch, its firmware and an upgrade in
 * progress. The generic pair picks the SharedPreferences method from the runtime type of the value
 * or default, so a key must always be written and read with the same type. Numbers kept as strings
 * go through a tolerant parser that falls back to a default the caller gives. The upgrade helpers
 * write the whole upgrade record in one call and rebuild its DFU-mode device from the saved
 * address and name.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;

/**
 * Reads and writes the app's settings. The second argument of each call names the private
 * preferences file ("USER", "FLASH_INFO", "goalstepfiles"...), the third the key in it.
 * <p>
 * The bound watch is kept in the "USER" file: "MAC" (address), "WATCH" (watch type "1".."3",
 * "" when unbound) and "DEVICE_NAME"; its firmware in the "FIRMEWAREINFO" file: "FIRMEWAREVERSION",
 * "ADAPTATION_NUMBER", "HARDWARE_PLAT" (ints) and "PROTOCOL_VERSION". A firmware upgrade in
 * progress is kept in the "FIRMWARE_UPGRADE" file.
 */
public class SharedPreUtil {

    private static final String USER = "USER";
    private static final String FIRMWARE_INFO = "FIRMEWAREINFO";
    private static final String FIRMWARE_UPGRADE = "FIRMWARE_UPGRADE";

    /**
     * Each call looks the file up by name; Android keeps one instance per name, so a write made
     * through one call is seen by the next.
     */
    private static SharedPreferences sp(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 存储. The value's type selects the putter: String, Integer, Boolean, Float or Long.
     */
    public static void setParam(Context context, String name, String key, Object value) {
        SharedPreferences.Editor editor = sp(context, name).edit();
        // Any type not matched here, such as a Double, is stored as its toString() text, so
        // reading it back needs a String default.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // putString with null removes the key, so a later read returns the caller's default.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() commits in the background but updates the in-memory values at once, so a read
        // right after sees the new value.
        editor.apply();
    }

    /**
     * 读取. The default's type selects the getter, and the default comes back while the key is
     * unset.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParam(Context context, String name, String key, T defaultObject) {
        SharedPreferences sp = sp(context, name);
        Object value;
        // A null default falls through to getString with a null default; a key stored with a
        // different type than the default's makes the getter throw ClassCastException.
        if (defaultObject instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            value = sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            value = sp.getLong(key, (Long) defaultObject);
        } else {
            value = sp.getString(key, (String) defaultObject);
        }
        // The cast itself cannot fail here; a T that differs from the getter's type fails only
        // where the caller uses the result.
        return (T) value;
    }

    public static void savePre(Context context, String name, String key, String value) {
        // Always stores a string, so a value saved here must be read with readPre or a String
        // default, not an int default.
        sp(context, name).edit().putString(key, value).apply();
    }

    /**
     * Gives "" for a key never saved.
     */
    public static String readPre(Context context, String name, String key) {
        // The empty default lets callers test with TextUtils.isEmpty and skip a null check for
        // keys never saved.
        return readPre(context, name, key, "");
    }

    public static String readPre(Context context, String name, String key, String defValue) {
        return sp(context, name).getString(key, defValue);
    }

    public static boolean isMetric(Context context) {
        // The String default makes getParam use getString; unset counts as metric, and any stored
        // text other than "YES" as not metric.
        return "YES".equals(getParam(context, USER, "METRIC", "YES"));
    }

    /**
     * "SEX" holds the gender index, "0" for man. An unset or unreadable value gives defMale.
     */
    public static boolean getSex(Context context, boolean defMale) {
        try {
            // Integer.parseInt rejects "" and decimals such as "0.0", which fall back to defMale;
            // any whole number other than 0 gives false.
            return Integer.parseInt(readPre(context, USER, "SEX")) == 0;
        } catch (NumberFormatException e) {
            return defMale;
        }
    }

    /** Height in cm ("HEIGHT"); an unset or unreadable value gives defHeight. */
    public static int getHeight(Context context, int defHeight) {
        return parseInt(readPre(context, USER, "HEIGHT"), defHeight);
    }

    /** Weight in kg ("WEIGHT"); an unset or unreadable value gives defWeight. */
    public static int getWeight(Context context, int defWeight) {
        return parseInt(readPre(context, USER, "WEIGHT"), defWeight);
    }

    private static int parseInt(String value, int defValue) {
        try {
            // Parsing as a float first accepts decimal text and truncates it, so "170.6" gives 170
            // and "-0.5" gives 0, while "" or non-numeric text gives the default.
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return defValue;
        }
    }

    public static String getDeviceAddress(Context context) {
        return readPre(context, USER, "MAC");
    }

    public static boolean alreadyBoundDevice(Context context) {
        // Bound means any non-empty stored address, valid or not; getDevice applies the stricter
        // check.
        return !TextUtils.isEmpty(getDeviceAddress(context));
    }

    /**
     * The bound watch, or null when none is bound or its address is not valid.
     */
    public static BluetoothDevice getDevice(Context context) {
        String address = getDeviceAddress(context);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress needs the upper-case "XX:XX:XX:XX:XX:XX" form, so an empty,
        // lower-case or malformed address yields null, as does a device without Bluetooth.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * 1, 2 or 3 for the bound watch's type, -1 when none is bound.
     */
    public static int getWatchType(Context context) {
        // An unbound watch has "" stored, which fails to parse and so gives -1.
        return parseInt(readPre(context, USER, "WATCH"), -1);
    }

    public static String getDeviceName(Context context) {
        return readPre(context, USER, "DEVICE_NAME");
    }

    public static String getDeviceVersion(Context context) {
        return readPre(context, FIRMWARE_INFO, "FIRMEWAREVERSION");
    }

    public static String getDeviceProtocolVersion(Context context) {
        return readPre(context, FIRMWARE_INFO, "PROTOCOL_VERSION");
    }

    public static int getAdaptationNumber(Context context) {
        // The Integer default selects getInt, so the value must have been stored as an int, not as
        // text.
        return getParam(context, FIRMWARE_INFO, "ADAPTATION_NUMBER", -1);
    }

    public static int getHardwarePlat(Context context) {
        return getParam(context, FIRMWARE_INFO, "HARDWARE_PLAT", -1);
    }

    public static boolean isShowContactsListPermissionTips(Context context) {
        // Defaults to true, so the tips keep showing until
        // setShowContactsListPermissionTips(false) is called.
        return getParam(context, USER, "SHOW_CONTACTS_LIST_PERMISSION_TIPS", true);
    }

    public static void setShowContactsListPermissionTips(Context context, boolean show) {
        setParam(context, USER, "SHOW_CONTACTS_LIST_PERMISSION_TIPS", show);
    }

    public static int getGoalsSelectedType(Context context, int defValue) {
        return getParam(context, USER, "GOALS_SELECTED_TYPE", defValue);
    }

    public static void setGoalsSelectedType(Context context, int type) {
        setParam(context, USER, "GOALS_SELECTED_TYPE", type);
    }

    public static String getGoalsSelectedValue(Context context, String defValue) {
        // The String default reads with getString, matching the text that setGoalsSelectedValue
        // stores.
        return getParam(context, USER, "GOALS_SELECTED_VALUE", defValue);
    }

    public static void setGoalsSelectedValue(Context context, String value) {
        setParam(context, USER, "GOALS_SELECTED_VALUE", value);
    }

    /** The running workout's status ("MOTION_STATUS"), kept so a restarted service can restore it. */
    public static int getMotionStatus(Context context, int defValue) {
        return getParam(context, USER, "MOTION_STATUS", defValue);
    }

    public static int getMotionLockStatus(Context context, int defValue) {
        return getParam(context, USER, "MOTION_LOCK_STATUS", defValue);
    }

    public static boolean isFirmwareUpgrading(Context context) {
        // False until saveUnfinishedDfuLeDevice or setFirmwareUpgrading(true) marks an upgrade as
        // under way.
        return getParam(context, FIRMWARE_UPGRADE, "UPGRADING", false);
    }

    public static void setFirmwareUpgrading(Context context, boolean upgrading) {
        setParam(context, FIRMWARE_UPGRADE, "UPGRADING", upgrading);
    }

    public static void setFirmwareUpgradeDfuModeAddress(Context context, String address) {
        setParam(context, FIRMWARE_UPGRADE, "DFU_MODE_ADDRESS", address);
    }

    public static String getFirmwareUpgradeOldVersion(Context context) {
        return readPre(context, FIRMWARE_UPGRADE, "OLD_VERSION");
    }

    public static String getFirmwareUpgradeNewVersion(Context context) {
        return readPre(context, FIRMWARE_UPGRADE, "NEW_VERSION");
    }

    public static int getFirmwareUpgradeHardwarePlat(Context context) {
        return getParam(context, FIRMWARE_UPGRADE, "HARDWARE_PLAT", -1);
    }

    public static int getFirmwareUpgradeAdaptationNum(Context context) {
        return getParam(context, FIRMWARE_UPGRADE, "ADAPTATION_NUM", -1);
    }

    /**
     * Keeps an upgrade that has started: the watch, its platform, adaptation number and versions, and the
     * device it answers as in DFU mode, so that an interrupted upgrade can be resumed.
     */
    public static void saveUnfinishedDfuLeDevice(Context context, BluetoothLeDevice leDevice, int hardwarePlat,
                                                 int adaptationNum, String oldVersion, String newVersion,
                                                 BluetoothLeDevice dfuModeLeDevice) {
        // The flag is set first, and each following write is its own apply, so the values land one
        // by one instead of in a single edit.
        setFirmwareUpgrading(context, true);
        // A null device is stored as "", so the key always exists as a String.
        setParam(context, FIRMWARE_UPGRADE, "ADDRESS", leDevice == null ? "" : leDevice.getAddress());
        setParam(context, FIRMWARE_UPGRADE, "HARDWARE_PLAT", hardwarePlat);
        setParam(context, FIRMWARE_UPGRADE, "ADAPTATION_NUM", adaptationNum);
        savePre(context, FIRMWARE_UPGRADE, "OLD_VERSION", oldVersion);
        savePre(context, FIRMWARE_UPGRADE, "NEW_VERSION", newVersion);
        setFirmwareUpgradeDfuModeAddress(context, dfuModeLeDevice == null ? "" : dfuModeLeDevice.getAddress());
        // Stored beside the address so getUnfinishedDfuModeLeDevice can rebuild the device
        // together with its name.
        savePre(context, FIRMWARE_UPGRADE, "DFU_MODE_NAME", dfuModeLeDevice == null ? "" : dfuModeLeDevice.getName());
    }

    /**
     * The DFU-mode device of the saved upgrade, or null when there is none (or, with onlyWhileUpgrading, when
     * the upgrade is no longer marked unfinished).
     */
    public static BluetoothLeDevice getUnfinishedDfuModeLeDevice(Context context, boolean onlyWhileUpgrading) {
        // With onlyWhileUpgrading false, a record left after the flag was cleared can still be
        // read.
        if (onlyWhileUpgrading && !isFirmwareUpgrading(context)) {
            return null;
        }
        String address = readPre(context, FIRMWARE_UPGRADE, "DFU_MODE_ADDRESS");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An empty address, written when no DFU-mode device was given, fails the check and gives
        // null.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        // The name comes from the same record and is "" if it was never saved.
        return new BluetoothLeDevice(adapter.getRemoteDevice(address), readPre(context, FIRMWARE_UPGRADE, "DFU_MODE_NAME"));
    }
}
