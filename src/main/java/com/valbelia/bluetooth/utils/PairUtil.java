/*
 * Wraps Android Bluetooth bonding calls: creating, cancelling and removing a bond, and setting a
 * device alias. From API 19 up, createBond calls the public method. The other calls, and
 * createBond on older releases, look up a non-public method on BluetoothDevice by reflection, make
 * it accessible and invoke it. If any step throws, they log it and return false. pair and unPair
 * build on these calls, and bondStateToString names a bond state for logging.
 */
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.lang.reflect.Method;

public class PairUtil {
    private static final String TAG = "PairUtil";

    public static boolean createBond(BluetoothDevice device) {
        Log.i(TAG, "createBond(" + device + ")");

        boolean ok = false;
        // BluetoothDevice.createBond is public only from API 19, so older releases reach the same
        // method through reflection.
        if(Build.VERSION.SDK_INT >= 19) {
            ok = device.createBond();
        } else {
            try {
                Method createBondMethod = BluetoothDevice.class.getDeclaredMethod("createBond");
                createBondMethod.setAccessible(true);
                // invoke returns an Object, and the cast unboxes it; a missing method, a refused
                // call or a null result throws, and the catch turns that into a false result.
                ok = (boolean) createBondMethod.invoke(device);
            } catch (Exception e) {
                Log.w(TAG, "createBond", e);
            }
        }

        Log.i(TAG, "createBond(" + device + ") return: " + ok);
        return ok;
    }

    public static boolean cancelBondProcess(BluetoothDevice device) {
        Log.i(TAG, "cancelBondProcess(" + device + ")");

        boolean ok = false;
        try {
            Method createBondMethod = BluetoothDevice.class.getDeclaredMethod("cancelBondProcess");
            createBondMethod.setAccessible(true);
            ok = (boolean) createBondMethod.invoke(device);
        } catch (Exception e) {
            Log.w(TAG, "cancelBondProcess", e);
        }

        Log.i(TAG, "cancelBondProcess(" + device + ") return: " + ok);
        return ok;
    }

    public static boolean removeBond(BluetoothDevice device) {
        Log.i(TAG, "removeBond(" + device + ")");

        boolean ok = false;
        try {
            Method createBondMethod = BluetoothDevice.class.getDeclaredMethod("removeBond");
            createBondMethod.setAccessible(true);
            ok = (boolean) createBondMethod.invoke(device);
        } catch (Exception e) {
            Log.w(TAG, "removeBond", e);
        }

        Log.i(TAG, "removeBond(" + device + ") return: " + ok);
        return ok;
    }

    public static boolean setAlias(BluetoothDevice device, String alias) {
        Log.i(TAG, "setAlias(" + device + ", " + alias + ")");

        boolean ok = false;
        try {
            Method createBondMethod = BluetoothDevice.class.getDeclaredMethod("setAlias", String.class);
            createBondMethod.setAccessible(true);
            ok = (boolean) createBondMethod.invoke(device, alias);
        } catch (Exception e) {
            Log.w(TAG, "setAlias", e);
        }

        Log.i(TAG, "setAlias(" + device + ", " + alias + ") return: " + ok);
        return ok;
    }

    public static boolean pair(BluetoothDevice device) {
        return PairUtil.createBond(device);
    }

    public static boolean unPair(BluetoothDevice device) {
        // A device with no bond already counts as unpaired, so true is returned without calling
        // anything.
        if(device.getBondState() == BluetoothDevice.BOND_NONE) {
            return true;
        }
        // A bond still in progress is cancelled first; that result is ignored, and removeBond
        // alone decides the return value.
        if(device.getBondState() == BluetoothDevice.BOND_BONDING) {
            PairUtil.cancelBondProcess(device);
        }
        return PairUtil.removeBond(device);
    }

    public static String bondStateToString(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";

            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";

            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";

            // Any value other than the three bond constants, such as an error code, gives
            // "BOND_unknown".
            default:
                return "BOND_unknown";
        }
    }

}
