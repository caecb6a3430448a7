/*
 * Stores and reads single preference values in one private preferences file. The typed setter or
 * getter is chosen from the runtime class of the value or default passed in.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtilsRun {
    private final static String FILE_NAME = "shared_preferences_date";

    /**
     * 存储
     */
    public static void setParam( Context context,String key, Object value) {
        // A null context makes the call do nothing.
        if(context!=null){
            // value must be non-null, because its class name selects the setter. A type outside
            // the five handled, such as Double, writes nothing, but the empty edit is still
            // committed.
            String type = value.getClass().getSimpleName();

            SharedPreferences sp = context.getSharedPreferences(
                    FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if ("String".equals(type)) {
                editor.putString(key, (String) value);
            } else if ("Integer".equals(type)) {
                editor.putInt(key, (Integer) value);
            } else if ("Boolean".equals(type)) {
                editor.putBoolean(key, (Boolean) value);
            } else if ("Float".equals(type)) {
                editor.putFloat(key, (Float) value);
            } else if ("Long".equals(type)) {
                editor.putLong(key, (Long) value);
            }

            // commit writes synchronously on the calling thread, so the value is stored when this
            // returns.
            editor.commit();
        }
    }


    public static Object getParam( Context context,String key, Object defaultObject) {
        if(context!=null){
            // The default's type decides both the getter and the boxed type returned. For example,
            // getParam(ctx, "k", 0) calls getInt and yields an Integer, or 0 if the key is absent.
            String type = defaultObject.getClass().getSimpleName();
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);

            if ("String".equals(type)) {
                return sp.getString(key, (String) defaultObject);
            } else if ("Integer".equals(type)) {
                return sp.getInt(key, (Integer) defaultObject);
            } else if ("Boolean".equals(type)) {
                return sp.getBoolean(key, (Boolean) defaultObject);
            } else if ("Float".equals(type)) {
                return sp.getFloat(key, (Float) defaultObject);
            } else if ("Long".equals(type)) {
                return sp.getLong(key, (Long) defaultObject);
            }
        }
        // Reached for a null context or an unsupported default type, so callers must handle null
        // before casting.
        return null;
    }

}
