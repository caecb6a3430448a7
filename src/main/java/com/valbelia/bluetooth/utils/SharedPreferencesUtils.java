/*
 * Keeps two values in one private SharedPreferences file named by NAME: the address of an
 * authorised device and a string id. Each setter writes with apply, so later reads through get see
 * the new value at once while the disk write finishes in the background.
 */
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SharedPreferencesUtils {

    private final static String NAME = "FunDoSDK";

    public static SharedPreferences get(@NonNull Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static final String AuthedDeviceAddressKey = "AuthedDeviceAddressKey";
    /**
     * A null device is stored as "", the same value the getter returns when nothing was ever
     * saved, so callers cannot tell the two cases apart.
     */
    public static void setAuthedDeviceAddress(@NonNull Context context, BluetoothDevice device) {
        get(context).edit().putString(AuthedDeviceAddressKey, device == null ? "" : device.getAddress()).apply();
    }
    public static String getAuthedDeviceAddress(@NonNull Context context) {
        return get(context).getString(AuthedDeviceAddressKey, "");
    }

    private static final String UniIdKey = "UniId";
    public static void setUniId(@NonNull Context context, String uniId) {
        get(context).edit().putString(UniIdKey, uniId).apply();
    }
    @Nullable
    public static String getUniId(@NonNull Context context) {
        // Returns null until setUniId has been called at least once.
        return get(context).getString(UniIdKey, null);
    }

}
