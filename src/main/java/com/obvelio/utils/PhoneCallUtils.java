/*
 * Lets the app end or answer the current phone call, and reports whether call notification can be
 * used. The permission list is fixed when the class loads and is checked through PermissionUtils.
 * isNotifyUsable requires those grants and then the stored TB_CALL_NOTIFY setting. endCall and
 * answerCall first try the public TelecomManager API on API 28 and up when ANSWER_PHONE_CALLS is
 * granted, then fall back to the hidden ITelephony interface obtained by reflection. answerCall
 * adds simulated headset broadcasts after that.
 */
package com.obvelio.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.utils.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PhoneCallUtils {

    private static final String TAG = PhoneCallUtils.class.getSimpleName();
    /**
     * Built once in the static block. ANSWER_PHONE_CALLS is added only on API 26 and up, so the
     * array has four entries below that level and five from it.
     */
    private static final String[] permissions;
    static {
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.READ_CALL_LOG);
        permissionList.add(Manifest.permission.READ_CONTACTS);
        permissionList.add(Manifest.permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissionList.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        permissions = permissionList.toArray(new String[0]);
    }

    /**
     * Returns the same array instance each time, so writing into it changes what every later
     * permission check uses.
     */
    public static String[] requiredPermissions() {
        return permissions;
    }

    public static boolean hasPermissions(Context context) {
        return PermissionUtils.hasPermission(context, requiredPermissions());
    }

    public static boolean isNotifyEnabled(Context context) {
        // The stored value is unboxed to boolean, with true passed as the default when nothing has
        // been saved.
        return (boolean) SharedPreUtil.getParam(context, "USER", "TB_CALL_NOTIFY", true);
    }

    // 是否可用：已授权且已开启来电提醒
    public static boolean isNotifyUsable(Context context) {
        // 功能未授权状态下
        if (!hasPermissions(context)) {
            return false;
        }

        return isNotifyEnabled(context);
    }

    /**
     * When the TelecomManager path is taken, its result is returned directly with no fallback if
     * it reports false. Below API 28, or without ANSWER_PHONE_CALLS, ITelephony is used instead.
     * Any failure there, including a reflection error, is logged and gives false.
     */
    public static boolean endCall(Context context) {
        Log.i(TAG, "endCall");

        TelecomManager telecomManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "endCall: use TelecomManager (Context.TELECOM_SERVICE) endCall");
                return telecomManager.endCall(); // 需要权限 android.permission.ANSWER_PHONE_CALLS in API 28
            } else {
                Log.w(TAG, "endCall: use TelecomManager (Context.TELECOM_SERVICE) endCall: no ANSWER_PHONE_CALLS permission");
            }
        }

        boolean result = false;
        try {

            Log.i(TAG, "endCall: use TelephonyManager (Context.TELEPHONY_SERVICE) ITelephony endCall");
            ITelephony iTelephony = getITelephony(context);
            result = iTelephony.endCall();

        } catch (Throwable e) {
            Log.w(TAG, "endCall: ITelephony.endCall: " + e, e);
        }
        return result;
    }

    // 通过反射获取隐藏的 ITelephony
    public static ITelephony getITelephony(Context context) throws Throwable {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Method getITelephony = telephonyManager.getClass().getDeclaredMethod("getITelephony");
        getITelephony.setAccessible(true);
        return (ITelephony) getITelephony.invoke(telephonyManager);
    }

    /**
     * Tries three ways in order and returns true once one of them has been issued. True only means
     * the request was sent, not that the call was answered.
     */
    public static boolean answerCall(Context context) {
        Log.i(TAG, "answerCall");

        TelecomManager telecomManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "answerCall: use TelecomManager (Context.TELECOM_SERVICE) acceptRingingCall");
                // The outcome is not checked, so this path reports true whenever acceptRingingCall
                // returns.
                telecomManager.acceptRingingCall(); // 需要权限 android.permission.ANSWER_PHONE_CALLS in API 28
                return true;
            }
        }

        boolean result = false;
        try {
            Log.i(TAG, "answerCall: use TelephonyManager (Context.TELEPHONY_SERVICE) ITelephony answerRingingCall");
            ITelephony iTelephony = getITelephony(context);
            iTelephony.answerRingingCall();
            result = true;

         } catch (Throwable e) {
            Log.w(TAG, "answerCall: try use TelephonyManager (Context.TELEPHONY_SERVICE) ITelephony answerRingingCall: " + e, e);

            try {
                // The sequence is a headset hook press and release, a headset plug event, another
                // press and release, then an unplug event. All are sent as ordered broadcasts that
                // only receivers holding CALL_PRIVILEGED get.
                Log.i(TAG, "answerCall: use MEDIA_BUTTON KEYCODE_HEADSETHOOK");
                // 耳机按键及插拔事件
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");

                mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");

                Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                // FLAG_RECEIVER_REGISTERED_ONLY limits the plug events to receivers registered at
                // run time, not ones declared in a manifest.
                headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                // 插入事件
                headsetPlugIntent.putExtra("state", 1);
                headsetPlugIntent.putExtra("microphone", 1);
                headsetPlugIntent.putExtra("name", "Headset");
                context.sendOrderedBroadcast(headsetPlugIntent, "android.permission.CALL_PRIVILEGED");

                mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");

                mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");

                // 拔出事件
                headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                headsetPlugIntent.putExtra("state", 0);
                headsetPlugIntent.putExtra("microphone", 1);
                headsetPlugIntent.putExtra("name", "Headset");
                context.sendOrderedBroadcast(headsetPlugIntent, "android.permission.CALL_PRIVILEGED");

                result = true;


            } catch (Throwable e1) {
                Log.w(TAG, "answerCall: try use MEDIA_BUTTON KEYCODE_HEADSETHOOK: " + e1, e1);

                // Last resort: a single key-up hook event with no receiver permission. Nothing
                // catches a failure here, so it would reach the caller.
                Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(keyIntent, null);
                result = true;
            }
        }
        return result;
    }
}
