/*
 * Helps screens check runtime permissions, explain the denied ones and send the user to the system
 * settings page. The overloads that take an Activity, an AndroidX Fragment or a platform Fragment
 * forward to private methods that take that host as an Object. Those helpers branch on the host's
 * runtime type to read the rationale flag, get a Context or start an activity for a result.
 * Detecting a permanent denial keeps one boolean per permission in the "PermissionUtils" shared
 * preferences, so its answer depends on what earlier calls stored. The settings dialog builds its
 * message from the labels in the static permission map.
 */
package com.obvelio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jinyichen.healthday.R;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;
import com.valbelia.fundo.dialog.MyDialogUI2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Maps a permission name to the string resource shown to the user for it. Related permissions
     * share one resource, so fine and coarse location both give the location text. Names not
     * listed here get no label.
     */
    private static final Map<String, Integer> permissionStringResMap = new HashMap<>();
    static {
        @StringRes int res = R.string.permission_string_location;
        permissionStringResMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, res);
        permissionStringResMap.put(Manifest.permission.ACCESS_FINE_LOCATION, res);

        res = R.string.permission_string_external_storage;
        permissionStringResMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, res);
        permissionStringResMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, res);
        permissionStringResMap.put(Manifest.permission.READ_MEDIA_IMAGES, res);

        res = R.string.permission_string_camera;
        permissionStringResMap.put(Manifest.permission.CAMERA, res);

        res = R.string.permission_string_call;
        permissionStringResMap.put(Manifest.permission.CALL_PHONE, res);
        permissionStringResMap.put(Manifest.permission.MODIFY_PHONE_STATE, res);
        permissionStringResMap.put(Manifest.permission.ANSWER_PHONE_CALLS, res);
        permissionStringResMap.put(Manifest.permission.WRITE_CALL_LOG, res);
        permissionStringResMap.put(Manifest.permission.READ_CALL_LOG, res);
        permissionStringResMap.put(Manifest.permission.READ_PHONE_STATE, res);

        res = R.string.permission_string_sms;
        permissionStringResMap.put(Manifest.permission.READ_SMS, res);
        permissionStringResMap.put(Manifest.permission.SEND_SMS, res);

        res = R.string.permission_string_calendar;
        permissionStringResMap.put(Manifest.permission.READ_CALENDAR, res);
        permissionStringResMap.put(Manifest.permission.WRITE_CALENDAR, res);

        res = R.string.permission_string_contacts;
        permissionStringResMap.put(Manifest.permission.READ_CONTACTS, res);
        permissionStringResMap.put(Manifest.permission.WRITE_CONTACTS, res);

        res = R.string.permission_string_bluetooth;
        permissionStringResMap.put(Manifest.permission.BLUETOOTH_SCAN, res);
        permissionStringResMap.put(Manifest.permission.BLUETOOTH_CONNECT, res);
    }

    /**
     * Same check as the other overloads, reachable only from inside this class.
     */
    private static boolean shouldShowGuide(Activity activity, String permission) {
        return shouldShowGuideInternal(activity, permission);
    }

    public static boolean shouldShowGuide(Fragment fragment, String permission) {
        return shouldShowGuideInternal(fragment, permission);
    }

    public static boolean shouldShowGuide(android.app.Fragment fragment, String permission) {
        return shouldShowGuideInternal(fragment, permission);
    }

    /**
     * Returns true when the user was earlier shown a rationale and the system no longer offers
     * one, meaning the permission prompt will not show again. Trace: before any denial the
     * rationale is false, and false is stored. After one denial the rationale is true, and true is
     * stored. After a permanent denial the rationale is false while the stored value is true, so
     * this returns true. A host without a Context, such as a Fragment not yet attached, gives
     * false and writes nothing.
     */
    private static boolean shouldShowGuideInternal(Object objActContext, String permission) {
        Context context = null;

        if (objActContext instanceof Activity) {
            context = (Activity) objActContext;

        } else if(objActContext instanceof Fragment) {
            context = ((Fragment) objActContext).getContext();

        } else if (objActContext instanceof android.app.Fragment) {
            context = ((android.app.Fragment) objActContext).getContext();
        }

        if (context == null) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("PermissionUtils", Context.MODE_PRIVATE);
        boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(objActContext, permission);

        boolean shouldShowGuide = false;
        if (sp.getBoolean(permission, false)) { // 之前已经弹窗
            if (!shouldShowRequestPermissionRationale) { // 且现在不再需要说明理由，说明已勾选不再询问
                shouldShowGuide = true;
            }
        }

        // Once true is returned the stored flag stays at true, so later calls keep returning true
        // while the rationale stays false.
        if (!shouldShowGuide) {
            sp.edit().putBoolean(permission, shouldShowRequestPermissionRationale).apply();
        }
        return shouldShowGuide;
    }

    /**
     * Unknown host types give false, which the caller treats as no rationale.
     */
    private static boolean shouldShowRequestPermissionRationale(Object objActContext, String permission) {
        if (objActContext instanceof Activity) {
            return ((Activity) objActContext).shouldShowRequestPermissionRationale(permission);
        }
        if (objActContext instanceof Fragment) {
            return ((Fragment) objActContext).shouldShowRequestPermissionRationale(permission);
        }
        if (objActContext instanceof android.app.Fragment) {
            return ((android.app.Fragment) objActContext).shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static boolean shouldShowGuide(Activity activity, String... permissions) {
        return shouldShowGuideInternal(activity, permissions);
    }

    public static boolean shouldShowGuide(Fragment fragment, String... permissions) {
        return shouldShowGuideInternal(fragment, permissions);
    }

    public static boolean shouldShowGuide(android.app.Fragment fragment, String... permissions) {
        return shouldShowGuideInternal(fragment, permissions);
    }

    /**
     * Stops at the first permission that needs the guide, so the permissions after it are not
     * checked and their stored flags are not updated in that call. An empty array gives false.
     */
    private static boolean shouldShowGuideInternal(Object objActContext, String... permissions) {
        for (String permission : permissions) {
            if (shouldShowGuideInternal(objActContext, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds but does not start the intent for this app's permission page. The FLYME branch uses a
     * vendor action with the package name as an extra, and every other build gets the standard
     * application details screen for the package URI.
     */
    public static Intent permissionSettingPageIntent(Context context) {
        Intent intent = null;

        String display = Build.DISPLAY;
        if (display.toUpperCase().contains("FLYME")) { // 魅族使用自带的应用权限管理界面
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());

        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }

        return intent;
    }

    /**
     * Only the runtime grant is checked; app-op modes are not consulted here.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissionExpand(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    
    /**
     * On API 23 and up, for a permission that has an app op, the op mode for this process's uid
     * must be MODE_ALLOWED and the runtime permission must also be granted. Below 23, or for a
     * permission without an op, it falls back to the plain grant check.
     */
    private static boolean hasPermissionUseOp(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppOpsManager.permissionToOp(permission) == null) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.permissionToOp(permission),
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every listed permission is granted. It stops at the first missing one, and an
     * empty list gives true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissionExpand(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermissionExpand(context, permission)) {
                return false;
            }
        }
        return true;
    }
    
    

    /**
     * On FLYME builds the camera is actually opened instead of trusting the permission state, so
     * this branch gives false whenever another app holds the camera.
     */
    public static boolean hasCameraPermission(Context context) {
        String display = Build.DISPLAY;
        if (display.toUpperCase().contains("FLYME")) { // 魅族通过实际打开相机判断是否可用
            return isCameraUsable();

        } else {
            return hasPermission(context, Manifest.permission.CAMERA);
        }
    }

    /**
     * Opens the default camera and writes its parameters back. Any exception gives false,
     * including the one raised after Camera.open() returns null when there is no default camera.
     * The finally block releases the camera on every path, so it is not left locked.
     */
    public static boolean isCameraUsable() {
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);

        } catch (Exception e) {
            return false;

        } finally {
            if (camera != null) {
                camera.release();
            }
        }

        return true;
    }

    public static boolean isLocationServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isLocationServiceEnable(locationManager);
    }

    public static boolean isLocationServiceEnable(LocationManager locationManager) {
        if (locationManager == null) {
            return false;
        }

        // API 28 and up has a direct location switch. Before that, location counts as on when at
        // least one provider other than the always-enabled passive provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();

        } else {
            // The providers are copied into a new list so the removal changes only this copy.
            List<String> providers = new ArrayList<>(locationManager.getProviders(true));
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            return !providers.isEmpty();
        }
    }

    /**
     * Returns "" for a null or empty name and for any permission without an entry in the map, so
     * callers can test for empty instead of null.
     */
    public static String getPermissionString(Context context, String permission) {
        if (permission == null || permission.isEmpty()) {
            return "";
        }
        Integer resId = permissionStringResMap.get(permission);
        if (resId == null) {
            return "";
        } else {
            return context.getString(resId);
        }
    }

    /**
     * Collects the distinct labels in input order and joins them with the localized pause
     * punctuation. Example: CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION gives the camera
     * label, the separator, then the location label once, because both location permissions map to
     * the same text. Permissions without a label are dropped, and if none has one the result is
     * "".
     */
    public static String getPermissionString(Context context, String... permissions) {
        List<String> permissionStringList = new ArrayList<>();
        for (String permission : permissions) {
            String permissionString = getPermissionString(context, permission);
            if (!permissionString.isEmpty() && !permissionStringList.contains(permissionString)) {
                permissionStringList.add(permissionString);
            }
        }

        StringBuilder permissionString = new StringBuilder();
        // The separator starts empty and is set after the first label, so it only goes between
        // labels and never before the first.
        String separator = "";
        String pauseSymbol = context.getString(R.string.punctuation_pause_symbol);
        for (String ps : permissionStringList) {
            if (!ps.isEmpty()) {
                permissionString.append(separator).append(ps);
                separator = pauseSymbol;
            }
        }

        return permissionString.toString();
    }

    public static void showNeedPermission(Activity activity, int requestCode, String... permissions) {
        showNeedPermission(activity, activity, requestCode, null, permissions);
    }

    public static void showNeedPermission(Activity activity, int requestCode, View.OnClickListener onCanceled, String... permissions) {
        showNeedPermission(activity, activity, requestCode, onCanceled, permissions);
    }

    public static void showNeedPermission(Fragment fragment, int requestCode, String... permissions) {
        showNeedPermission(fragment, fragment.getActivity(), requestCode, null, permissions);
    }

    public static void showNeedPermission(Fragment fragment, int requestCode, View.OnClickListener onCanceled, String... permissions) {
        showNeedPermission(fragment, fragment.getActivity(), requestCode, onCanceled, permissions);
    }

    public static void showNeedPermission(android.app.Fragment fragment, int requestCode, String... permissions) {
        showNeedPermission(fragment, fragment.getActivity(), requestCode, null, permissions);
    }

    public static void showNeedPermission(android.app.Fragment fragment, int requestCode, View.OnClickListener onCanceled, String... permissions) {
        showNeedPermission(fragment, fragment.getActivity(), requestCode, onCanceled, permissions);
    }

    /**
     * Shows a two-button dialog only if at least one of the permissions is missing. With a null
     * Context, as when a Fragment has no Activity, nothing happens. Cancel dismisses the dialog
     * and calls onCanceled if one was given. OK dismisses it and opens this app's settings page
     * through the host, so the result comes back to that host with requestCode.
     */
    private static void showNeedPermission(final Object objActContext, final Context context, final int requestCode,
                                           final View.OnClickListener onCanceled, String[] permissions) {
        if (context == null) {
            return;
        }

        String appNeedPermissionString;
        List<String> denyPermissionList = new ArrayList<>();

        for (String permission : permissions) {
            if (!hasPermission(context, permission)) { // 筛选出所需权限中自身没有的
                denyPermissionList.add(permission);
            }
        }
        if (denyPermissionList.isEmpty()) {
            return;
        }
        appNeedPermissionString = PermissionUtils.getPermissionString(context, denyPermissionList.toArray(new String[0]));
        // If none of the denied permissions has a label, a generic reminder is used instead of an
        // empty list inside the formatted message.
        if (appNeedPermissionString.isEmpty()) {
            appNeedPermissionString = context.getString(R.string.permision_reminder);
        } else {
            appNeedPermissionString = context.getString(R.string.app_need_permision_message, appNeedPermissionString);
        }

        final MyDialogUI2 dialog = new MyDialogUI2(context);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setTitle(R.string.permision_alert_title);
        dialog.setMessage(appNeedPermissionString);
        dialog.getTvMessage().setTextSize(16);
        dialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        dialog.getIvVerDivider().setVisibility(View.GONE);
        dialog.getTvLeft().setText(R.string.cancel);
        dialog.getTvRight().setText(R.string.ok);
        dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View v) {
                dialog.dismiss();
                if (onCanceled != null) {
                    onCanceled.onClick(v);
                }
            }

            @Override
            public void rightClick(View v) {
                dialog.dismiss();
                PermissionUtils.gotoAppPermissionSettings(objActContext, context, requestCode);
            }
        });

    }

    public static void gotoAppPermissionSettings(Activity activity, int requestCode) {
        gotoAppPermissionSettings(activity, activity, requestCode);
    }

    public static void gotoAppPermissionSettings(Fragment fragment, int requestCode) {
        gotoAppPermissionSettings(fragment, fragment.getActivity(), requestCode);
    }

    public static void gotoAppPermissionSettings(android.app.Fragment fragment, int requestCode) {
        gotoAppPermissionSettings(fragment, fragment.getActivity(), requestCode);
    }

    /**
     * Tries the app's own details page first. If that throws anything, such as when no activity
     * handles the intent, it logs the error and falls back to the general Settings screen with the
     * same requestCode.
     */
    private static void gotoAppPermissionSettings(Object objActContext, Context context, int requestCode) {
        try {
            showAppPermissionSettings(objActContext, context, requestCode);

            return;

        } catch (Throwable e) {
            Log.d(TAG, "oppo: gotoAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }

        startActivityForResult(objActContext, new Intent(Settings.ACTION_SETTINGS), requestCode);
    }

    private static void showAppPermissionSettings(Object objActContext, Context context, int requestCode) throws Throwable {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        startActivityForResult(objActContext, intent, requestCode);
    }

    /**
     * Starts the intent from whichever host type was passed; any other object leaves it unstarted
     * and reports nothing.
     */
    private static void startActivityForResult(Object objActContext, Intent intent, int requestCode) {
        if (objActContext instanceof Activity) {
            ((Activity) objActContext).startActivityForResult(intent, requestCode);

        } else if (objActContext instanceof Fragment) {
            ((Fragment) objActContext).startActivityForResult(intent, requestCode);

        } else if (objActContext instanceof android.app.Fragment) {
            ((android.app.Fragment) objActContext).startActivityForResult(intent, requestCode);
        }
    }
}
