/*
 * Sends the user to system screens that let the app keep running in the background. There are two
 * kinds: the standard request to be exempt from battery optimization, and vendor-specific startup
 * or power-manager screens chosen from Build.BRAND. requestKeepBackgroundRun checks the brands in
 * a fixed order and calls the matching go*Setting method. That method tries one or more hard-coded
 * package or component targets, moving to the next one when starting the previous one throws. Each
 * entry point has an Activity form and a Fragment form, and any result arrives through
 * onActivityResult with the caller's requestCode.
 */
package com.obvelio.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.valbelia.bluetooth.utils.Utils;

import top.zibin.luban.R;

public class KeepAliveUtils {
    private final static String TAG = KeepAliveUtils.class.getSimpleName();

    /** 判断应用是否在省电白名单中 */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // The exemption query only exists from API 23. On older versions there is no battery
        // optimization to be exempt from, so true is reported.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is reported as not exempt rather than causing a failure.
            if (pm != null) {
                return pm.isIgnoringBatteryOptimizations(context.getPackageName());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /** 申请电池省电白名单:指定这种类型的应用可以忽略电池优化 */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestIgnoreBatteryOptimizations(Activity activity, int requestCode) {
        // There is no version check here. Any failure to start the request screen, including a
        // missing handler, is caught and logged, and the caller is not told.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The data URI names this app's own package as the one to be exempted.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable ex) {
            Log.w(TAG, "requestIgnoreBatteryOptimizations: " + Utils.getThrowableMessage(ex));
        }
    }
    /**
     * Returns true only once the screen was started. An IllegalStateException whose message
     * mentions not being attached to an activity is logged and gives false; requireActivity or
     * startActivityForResult on a detached fragment can throw it. Any other IllegalStateException
     * is rethrown to the caller, because the Throwable catch below does not see exceptions thrown
     * from a sibling catch block.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestIgnoreBatteryOptimizations(Fragment fragment, int requestCode) {
        boolean succ = false;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + fragment.requireActivity().getPackageName()));
            fragment.startActivityForResult(intent, requestCode);
            succ = true;
        } catch (IllegalStateException ex) {
            if (ex.getMessage().contains(" not attached to Activity")) {
                Log.w(TAG, "requestIgnoreBatteryOptimizations: " + Utils.getThrowableMessage(ex));
            } else {
                throw ex;
            }
        } catch (Throwable ex) {
            Log.w(TAG, "requestIgnoreBatteryOptimizations: " + Utils.getThrowableMessage(ex));
        }
        return succ;
    }


    /**
     * Starts the launch intent of the given package and catches nothing. Any exception therefore
     * reaches the go*Setting caller, which uses it to move on to its next candidate package. When
     * the method does return, the result is always true.
     */
    private static boolean showActivity(Activity context, int requestCode, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        context.startActivityForResult(intent, requestCode);
        return true;
    }
    /**
     * Only the not-attached IllegalStateException becomes false here. Every other exception,
     * including a failed start, propagates so that the caller's fallback chain can continue.
     */
    private static boolean showActivity(Fragment fragment, int requestCode, String packageName) {
        boolean succ = false;
        try {
            PackageManager pm = fragment.requireActivity().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            fragment.startActivityForResult(intent, requestCode);
            succ = true;
        } catch (IllegalStateException ex) {
            if (ex.getMessage().contains(" not attached to Activity")) {
                Log.w(TAG, "showActivity: " + Utils.getThrowableMessage(ex));
            } else {
                throw ex;
            }
        }
        return succ;
    }

    /**
     * Starts an explicit package/activity component. If that component is absent on the device,
     * starting it throws ActivityNotFoundException, which the caller uses to fall back.
     */
    private static boolean showActivity(Activity context, int requestCode, String packageName, String activityName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivityForResult(intent, requestCode);
        return true;
    }
    private static boolean showActivity(Fragment fragment, int requestCode, String packageName, String activityName) {
        boolean succ = false;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivityForResult(intent, requestCode);
            succ = true;
        } catch (IllegalStateException ex){
            if (ex.getMessage().contains(" not attached to Activity")) {
                Log.w(TAG, "showActivity: " + Utils.getThrowableMessage(ex));
            } else {
                throw ex;
            }
        }
        return succ;
    }

    /** 判断Android设备是否华为(含荣耀)手机 */
    public static boolean isHuawei() {
        // Lower-cases the brand before comparing, so either of the two brand names matches in any
        // letter case. A null brand gives false.
        return (Build.BRAND == null) ? false
                : Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor");
    }
    /**
     * Activity手机管家设置
     * 先尝试: com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity
     * 失败则: com.huawei.systemmanager.optimize.bootstart.BootStartActivity
     * */
    public static boolean goHuaweiSetting(Activity context, int requestCode) {
        // The first component is tried first. If starting it throws any Exception, the second is
        // tried, and an exception from the second reaches the caller.
        try {
            return showActivity(context, requestCode,
                    "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {
            return showActivity(context, requestCode,
                    "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }
    }
    /**
     * Same two-step fallback. A detached fragment makes the first attempt return false, so the
     * second is never tried.
     */
    public static boolean goHuaweiSetting(Fragment fragment, int requestCode) {
        try {
            return showActivity(fragment, requestCode,
                    "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {
            return showActivity(fragment, requestCode,
                    "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }
    }


    /** 判断Android设备是否小米手机 */
    public static boolean isXiaomi() {
        return (Build.BRAND == null) ? false : Build.BRAND.toLowerCase().equals("xiaomi");
    }
    /**
     * Activity手机管家设置
     * com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity
     * */
    public static boolean goXiaomiSetting(Activity context, int requestCode) {
        // Opens the power-keeper screen directly and passes this app's package name and label as
        // extras. Nothing is caught, so a missing screen throws to the caller.
        Intent intent = new Intent();
        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("package_label", context.getText(R.string.app_name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivityForResult(intent, requestCode);
        return true;
    }
    /**
     * Returns false for a detached fragment and rethrows any other IllegalStateException. Other
     * exceptions, such as a missing screen, propagate unchanged.
     */
    public static boolean goXiaomiSetting(Fragment fragment, int requestCode) {
        boolean succ = false;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
            intent.putExtra("package_name", fragment.requireActivity().getPackageName());
            intent.putExtra("package_label", fragment.requireActivity().getText(R.string.app_name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivityForResult(intent, requestCode);
            succ = true;
        } catch (IllegalStateException ex) {
            if (ex.getMessage().contains(" not attached to Activity")) {
                Log.w(TAG, "showActivity: " + Utils.getThrowableMessage(ex));
            } else {
                throw ex;
            }
        }
        return succ;
    }
    /**
     * Activity手机管家设置
     * com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity
     * */
    public static boolean goXiaomiSetting2(Activity context, int requestCode) {
        // There is a single target with no fallback. A failure to start it throws to the caller.
        return showActivity(context, requestCode,
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }
    public static boolean goXiaomiSetting2(Fragment fragment, int requestCode) {
        return showActivity(fragment, requestCode,
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }


    /** 判断Android设备是否OPPO手机 */
    public static boolean isOPPO() {
        return (Build.BRAND == null) ? false : Build.BRAND.toLowerCase().equals("oppo");
    }
    /**
     * Activity手机管家设置
     * 依次尝试: com.coloros.phonemanager, com.oppo.safe, com.coloros.oppoguardelf, com.coloros.safecenter
     * */
    public static boolean goOPPOSetting(Activity context, int requestCode) {
        // Tries four manager packages in a fixed order, each only if launching the previous one
        // threw an Exception. A failure on the last package propagates to the caller.
        try {
            return showActivity(context, requestCode, "com.coloros.phonemanager");
        } catch (Exception e1) {
            try {
                return showActivity(context, requestCode, "com.oppo.safe");
            } catch (Exception e2) {
                try {
                    return showActivity(context, requestCode, "com.coloros.oppoguardelf");
                } catch (Exception e3) {
                    return showActivity(context, requestCode, "com.coloros.safecenter");
                }
            }
        }
    }
    /**
     * Same four-step chain. A detached fragment returns false at the first step, so the remaining
     * packages are not tried.
     */
    public static boolean goOPPOSetting(Fragment fragment, int requestCode) {
        try {
            return showActivity(fragment, requestCode, "com.coloros.phonemanager");
        } catch (Exception e1) {
            try {
                return showActivity(fragment, requestCode, "com.oppo.safe");
            } catch (Exception e2) {
                try {
                    return showActivity(fragment, requestCode, "com.coloros.oppoguardelf");
                } catch (Exception e3) {
                    return showActivity(fragment, requestCode, "com.coloros.safecenter");
                }
            }
        }
    }


    /** 判断Android设备是否VIVO手机 */
    public static boolean isVIVO() {
        return (Build.BRAND == null) ? false : Build.BRAND.toLowerCase().equals("vivo");
    }
    /**
     * Activity手机管家设置
     * com.iqoo.secure
     * */
    public static boolean goVIVOSetting(Activity context, int requestCode) {
        // There is one package and no fallback. Its launch intent is started as is.
        return showActivity(context, requestCode, "com.iqoo.secure");
    }
    public static boolean goVIVOSetting(Fragment fragment, int requestCode) {
        return showActivity(fragment, requestCode, "com.iqoo.secure");
    }


    /** 判断Android设备是否魅族手机 */
    public static boolean isMeizu() {
        return (Build.BRAND == null) ? false : Build.BRAND.toLowerCase().equals("meizu");
    }
    /**
     * Activity手机管家设置
     * com.meizu.safe
     * */
    public static boolean goMeizuSetting(Activity context, int requestCode) {
        return showActivity(context, requestCode, "com.meizu.safe");
    }
    public static boolean goMeizuSetting(Fragment fragment, int requestCode) {
        return showActivity(fragment, requestCode, "com.meizu.safe");
    }


    /** 判断Android设备是否一加手机 */
    public static boolean isOnePlus() {
        return (Build.BRAND == null) ? false
                : Build.BRAND.toLowerCase().equals("oneplus");
    }
    /** 一加手机不打开任何设置界面，始终返回false */
    public static boolean goOnePlusSetting(Activity context, int requestCode) {
        return false;
    }
    public static boolean goOnePlusSetting(Fragment fragment, int requestCode) {
        return false;
    }


    /** 判断Android设备是否SAMSUNG(三星)手机 */
    public static boolean isSamsung() {
        return (Build.BRAND == null) ? false
                : Build.BRAND.toLowerCase().equals("samsung");
    }
    /**
     * Activity设备维护管家设置
     * com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity
     * com.samsung.android.lool
     * com.samsung.android.sm_cn
     * com.samsung.android.sm
     * */
    public static boolean goSamsungSetting(Activity context, int requestCode) {
        // Catches Throwable rather than Exception, so even an Error from one target moves on to
        // the next. The order is the battery component, then three package launch intents. Only a
        // failure on the last target reaches the caller.
        try {
            return showActivity(context, requestCode,
                    "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        } catch (Throwable ex1) {
            try {
                return showActivity(context, requestCode,
                        "com.samsung.android.lool");
            } catch (Throwable ex2) {
                try {
                    return showActivity(context, requestCode,
                            "com.samsung.android.sm_cn");
                } catch (Throwable ex3) {
                    return showActivity(context, requestCode,
                            "com.samsung.android.sm");
                }
            }
        }
    }
    /**
     * Same four-step chain as the Activity form. A detached fragment gives false at the first step
     * without trying the rest.
     */
    public static boolean goSamsungSetting(Fragment fragment, int requestCode) {
        try {
            return showActivity(fragment, requestCode,
                    "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        } catch (Throwable ex1) {
            try {
                return showActivity(fragment, requestCode,
                        "com.samsung.android.lool");
            } catch (Throwable ex2) {
                try {
                    return showActivity(fragment, requestCode,
                            "com.samsung.android.sm_cn");
                } catch (Throwable ex3) {
                    return showActivity(fragment, requestCode,
                            "com.samsung.android.sm");
                }
            }
        }
    }

    /** 判断Android设备是否乐视手机 */
    public static boolean isLeTV() {
        return (Build.BRAND == null) ? false
                : Build.BRAND.toLowerCase().equals("letv");
    }
    /** Activity乐视手机管家设置 */
    public static boolean goLetvSetting(Activity context, int requestCode) {
        // Opens a single explicit component with no fallback.
        return showActivity(context, requestCode,
                "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }
    public static boolean goLetvSetting(Fragment fragment, int requestCode) {
        return showActivity(fragment, requestCode,
                "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }


    /** 判断Android设备是否锤子手机 */
    public static boolean isSmartisan() {
        return (Build.BRAND == null) ? false
                : Build.BRAND.toLowerCase().equals("smartisan");
    }
    /**
     * Activity锤子ROM管家设置
     * com.smartisanos.security
     * */
    public static boolean goSmartisanSetting(Activity context, int requestCode) {
        // Launches one package with no fallback.
        return showActivity(context, requestCode, "com.smartisanos.security");
    }
    public static boolean goSmartisanSetting(Fragment fragment, int requestCode) {
        return showActivity(fragment, requestCode, "com.smartisanos.security");
    }


    /** 判断当前品牌是否需要引导用户设置后台运行 */
    public static boolean shouldSetKeepBackgroundRun() {
        // Covers every brand with a go*Setting method that opens a screen. The brand whose go
        // method always returns false is not listed here, even though requestKeepBackgroundRun
        // dispatches on it.
        return isHuawei() || isXiaomi() || isOPPO()
                || isVIVO() || isMeizu()
                || isSamsung() || isLeTV() || isSmartisan();
    }
    /**
     * Dispatches on the first brand check that matches, in this order. Any Throwable from the
     * chosen method is logged and the result stays false; this includes the failure of its last
     * fallback. A brand with no match returns false without logging.
     */
    public static boolean requestKeepBackgroundRun(Activity context, int requestCode) {
        boolean succ = false;
        try {
            if (isHuawei()) {
                succ = goHuaweiSetting(context, requestCode);
            } else if (isXiaomi()) {
                succ = goXiaomiSetting(context, requestCode);
            } else if (isOPPO()) {
                succ = goOPPOSetting(context, requestCode);
            } else if (isVIVO()) {
                succ = goVIVOSetting(context, requestCode);
            } else if (isMeizu()) {
                succ = goMeizuSetting(context, requestCode);
            } else if (isOnePlus()) {
                succ = goOnePlusSetting(context, requestCode);
            } else if (isSamsung()) {
                succ = goSamsungSetting(context, requestCode);
            } else if (isLeTV()) {
                succ = goLetvSetting(context, requestCode);
            } else if (isSmartisan()) {
                succ = goSmartisanSetting(context, requestCode);
            } else {
                return false;
            }
        } catch (Throwable ex) {
            Log.w(TAG, "requestKeepBackgroundRun: " + Utils.getThrowableMessage(ex));
        }
        return succ;
    }
    /**
     * Same dispatch as the Activity form. A detached fragment, a thrown failure or an unmatched
     * brand all give false.
     */
    public static boolean requestKeepBackgroundRun(Fragment fragment, int requestCode) {
        boolean succ = false;
        try {
            if (isHuawei()) {
                succ = goHuaweiSetting(fragment, requestCode);
            } else if (isXiaomi()) {
                succ = goXiaomiSetting(fragment, requestCode);
            } else if (isOPPO()) {
                succ = goOPPOSetting(fragment, requestCode);
            } else if (isVIVO()) {
                succ = goVIVOSetting(fragment, requestCode);
            } else if (isMeizu()) {
                succ = goMeizuSetting(fragment, requestCode);
            } else if (isOnePlus()) {
                succ = goOnePlusSetting(fragment, requestCode);
            } else if (isSamsung()) {
                succ = goSamsungSetting(fragment, requestCode);
            } else if (isLeTV()) {
                succ = goLetvSetting(fragment, requestCode);
            } else if (isSmartisan()) {
                succ = goSmartisanSetting(fragment, requestCode);
            } else {
                return succ;
            }
        } catch (Throwable ex) {
            Log.w(TAG, "requestKeepBackgroundRun: " + Utils.getThrowableMessage(ex));
        }
        return succ;
    }

}
