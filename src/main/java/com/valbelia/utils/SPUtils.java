/*
 * Every call opens the named file through sp() and reads or writes one key. Writes use apply(),
 * which updates the in-memory values at once and saves to disk in the background. saveObject
 * serializes, Base64-encodes and stores through putString, and readObject reverses those steps
 * through getString, so both need the same name and key. Reading a key with the getter of another
 * type throws ClassCastException from SharedPreferences.
 */
package com.valbelia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Values in the private preferences file named by the second argument. Unset keys give 0, false
 * or "" unless a default is passed; objects are stored Java-serialized in Base64.
 */
public class SPUtils {

    private static SharedPreferences sp(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String name, String key, int value) {
        sp(context, name).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String name, String key) {
        return getInt(context, name, key, 0);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return sp(context, name).getInt(key, defValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        sp(context, name).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String name, String key) {
        return getBoolean(context, name, key, false);
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return sp(context, name).getBoolean(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        sp(context, name).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String name, String key) {
        // Defaults to "" rather than null; readObject checks for that empty text to detect a
        // missing key.
        return sp(context, name).getString(key, "");
    }

    public static void saveObject(Context context, String name, String key, Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            // A member that is not Serializable also ends here, as NotSerializableException;
            // nothing is stored and any older value stays.
            return;
        }
        // NO_WRAP keeps the text on one line; readObject decodes with the same flag.
        putString(context, name, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /** The object saved under the key, or null when there is none or it cannot be read. */
    public static Object readObject(Context context, String name, String key) {
        String text = getString(context, name, key);
        if (text.isEmpty()) {
            return null;
        }
        // Text that is not valid Base64, a corrupt stream or a stored class that has since changed
        // gives null. A changed class surfaces as InvalidClassException or ClassNotFoundException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
