/*
 * Sends the user from an Activity to a system or vendor settings screen where this app's
 * background running, auto-launch, battery, notification or location settings can be changed.
 * Callers pass a brand string and either a setting key, translated through typeMap, or a TYPE_
 * constant to jump. Notification and location types are handled the same way on every brand; the
 * other types go to a per-brand handler. Most handlers try a chain of explicit components,
 * launcher intents, the exemption request and generic Settings actions in order, and stop at the
 * first startActivityForResult call that does not throw. When every step fails they end in a short
 * "not supported" toast, and the request codes passed come back to the calling Activity's
 * onActivityResult.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.utils.ToastUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ProtectionSettingUtils {
    private static final String TAG = ProtectionSettingUtils.class.getSimpleName();
    /**
     * Request codes handed to startActivityForResult, one per kind of screen, so results delivered
     * to the Activity can be told apart; these seven values run from 1 to 7 with no repeats.
     */
    private static final int ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations = 1;
    private static final int ACTIVITY_REQUEST_CODE_runInBackground = 2;
    private static final int ACTIVITY_REQUEST_CODE_backgroundUnlimited = 3;
    private static final int ACTIVITY_REQUEST_CODE_autoLaunch = 4;
    private static final int ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume = 5;
    private static final int ACTIVITY_REQUEST_CODE_freeze = 6;
    private static final int ACTIVITY_REQUEST_CODE_ACCESSIBILITY_SETTINGS = 7;
    /**
     * Setting types accepted by the int overload of jump, numbered 1 to 6. Notification and
     * location are dispatched before the brand switch; the other types are read by each brand
     * handler, and a handler with no case for a type shows the toast.
     */
    public static final int TYPE_lock_background_app = 0x0001;
    public static final int TYPE_runInBackground = 0x0002;
    public static final int TYPE_battery_related = 0x0003;
    public static final int TYPE_autoLaunch = 0x0004;
    public static final int TYPE_gps_settings = 0x0005;
    public static final int TYPE_notification_settings = 0x0006;

    /**
     * Maps the string keys taken by the String overload of jump to TYPE_ constants. The static
     * block below fills it once at class load. No key maps to TYPE_runInBackground, so that type
     * is reachable only through the int overload.
     */
    public static Map<String,Integer> typeMap = new HashMap<String,Integer>();
    static{
        typeMap.put("appLaunchManagementPermissionSettings",TYPE_autoLaunch);
        typeMap.put("lockBackgroundAppSettings",TYPE_lock_background_app);
        typeMap.put("powerSavingPolicySettings",TYPE_battery_related);
        typeMap.put("notificationPermissionSetting",TYPE_notification_settings);
        typeMap.put("gPSPermissionSettings",TYPE_gps_settings);
    }
    /**
     * Translates a setting key through typeMap and delegates. For example
     * "powerSavingPolicySettings" becomes TYPE_battery_related (3), which then goes through the
     * brand switch.
     */
    public static void jump(Activity activity, String deviceBrand, String setting){
        jump(activity,deviceBrand,typeMap.get(setting));
    }
    /**
     * Returns without doing anything when activity or deviceBrand is null. Notification and
     * location types skip the brand check because they use only standard Settings actions.
     */
    public static void jump(Activity activity, String deviceBrand, int type) {
        if (activity == null || deviceBrand == null)
            return;
        if (type == TYPE_notification_settings){
            notification(activity);
            return;
        }
        if (type == TYPE_gps_settings){
            gps(activity);
            return;
        }
        // Matching is case-insensitive and exact: an upper-case brand name matches its lower-case
        // case label, but any string with extra text, such as a model suffix, falls through to
        // other().
        switch (deviceBrand.toLowerCase()) {
            case "huawei":
                huawei(activity, type);
                break;
            case "xiaomi":
                xiaomi(activity, type);
                break;
            case "oppo":
                oppo(activity, type);
                break;
            case "vivo":
                vivo(activity, type);
                break;
            case "samsung":
                samsung(activity, type);
                break;
            case "meizu":
                meizu(activity, type);
                break;
            case "oneplus":
                oneplus(activity, type);
                break;
            case "meitu":
                meitu(activity, type);
                break;
            default:
                other(activity, type);
                break;
        }
    }
    /**
     * Both the background and auto-launch types open the same chain of screens; every other type
     * shows the unsupported toast.
     */
    private static void huawei(Activity context, int type){
        switch (type) {
            case TYPE_runInBackground:
                huaweiRunInBackground(context);
                break;
            case TYPE_autoLaunch:
                huaweiRunInBackground(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    /**
     * Battery goes to a power-keeper screen with an exemption fallback, and auto-launch goes to an
     * autostart manager; other types show the toast.
     */
    private static void xiaomi(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                xiaomiBackgroundUnlimited(context);
                break;
            case TYPE_autoLaunch:
                xiaomiAutoLaunch(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    /**
     * The only handler here with separate routines for battery, background and auto-launch
     * screens, each with its own fallbacks.
     */
    private static void oppo(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                oppoFreezeSettings(context);
                break;
            case TYPE_runInBackground:
                oppoRunInBackground(context);
                break;
            case TYPE_autoLaunch:
                oppoAutoLaunch(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    /**
     * Battery and auto-launch are handled; other types, including background running, show the
     * toast.
     */
    private static void vivo(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                vivoHighBackgroundPowerConsume(context);
                break;
            case TYPE_autoLaunch:
                vivoAutoLaunch(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    private static void samsung(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                samsungBatteryOptimized(context);
                break;
            case TYPE_runInBackground:
                samsungRunInBackground(context);
                break;
            case TYPE_autoLaunch:
                samsungAutoLaunch(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    private static void meizu(Activity context, int type){
        switch (type) {
            case TYPE_runInBackground:
                meizuRunInBackground(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    /**
     * Only the battery type opens a screen; auto-launch and every other type show the same toast.
     */
    private static void oneplus(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                oneplusBatteryOptimized(context);
                break;
            case TYPE_autoLaunch:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    private static void meitu(Activity context, int type){
        switch (type) {
            case TYPE_autoLaunch:
                meituAutoLaunch(context);
                break;
            case TYPE_battery_related:
                meituBatteryOptimized(context);
                break;
            default:
                ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
                break;
        }
    }
    /**
     * Fallback for brands with no case in jump. Only the battery type gets a real attempt: if the
     * app is not yet exempt and the system exemption request starts, it returns. When the app is
     * already exempt or the request fails, control leaves the switch and reaches the toast, as it
     * does for every other type.
     */
    private static void other(Activity context, int type){
        switch (type) {
            case TYPE_battery_related:
                if (!isIgnoringBatteryOptimizations(context)
                        && ignoreBattery(context))
                    return;
                break;
        }
        ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
    }
    private static final int START_ACTIVITY_REQUEST_CODE_APP_NOTIFICATION_SETTINGS = 8;
    private static final int START_ACTIVITY_REQUEST_CODE_APP_GPS_SETTINGS = 8;
    @TargetApi(Build.VERSION_CODES.O)
    private static void notification(Activity context) {
        try {
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, prefers the per-app notification settings screen, naming
                // this package with EXTRA_APP_PACKAGE and also passing the app's uid under
                // app_uid.
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                        .putExtra("app_uid", context.getApplicationInfo().uid);
                // A null from resolveActivity means no activity on the device handles this action,
                // so the intent is dropped and the generic app details page is used instead.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent = null;
                }
            }
            // Reached below API 26, or when the notification screen does not resolve; the package
            // URI built by Uri.fromParts selects this app's details page.
            if (intent == null) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            context.startActivityForResult(intent,START_ACTIVITY_REQUEST_CODE_APP_NOTIFICATION_SETTINGS);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "notification: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * A single shared static Intent for the notification listener settings action, reused on each
     * call instead of building a new one.
     */
    public static final Intent NOTIFICATION_LISTENER_INTENT =new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    private static void notificationListener(Activity context) {
        context.startActivityForResult(NOTIFICATION_LISTENER_INTENT,START_ACTIVITY_REQUEST_CODE_APP_NOTIFICATION_SETTINGS);
    }
    /**
     * Opens the system location source settings. If it cannot start, the failure is logged and the
     * toast is shown.
     */
    private static void gps(Activity context) {
        try {
            context.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),START_ACTIVITY_REQUEST_CODE_APP_GPS_SETTINGS);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "gps: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(context, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Asks the system to exempt this app from battery optimizations by opening the request dialog
     * for a package: URI. Returns true once the activity has started and false if starting threw.
     * It does not report whether the user granted the exemption.
     */
    private static boolean ignoreBattery(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations);
            return true;
        } catch (Throwable e) {
            Log.d(TAG, "requestIgnoreBatteryOptimizations: " + Utils.getThrowableMessage(e));
        }
        return false;
    }
    /**
     * Returns true below API 23, where PowerManager has no isIgnoringBatteryOptimizations, and
     * also when the service lookup returns null. Otherwise it reports PowerManager's answer for
     * this package. Callers treat false as the cue to call ignoreBattery.
     */
    public static boolean isIgnoringBatteryOptimizations(Activity activity) {
        boolean isIgnoringBatteryOptimizations = true;
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
        }
        return isIgnoringBatteryOptimizations;
    }
    /**
     * Tries three vendor system-manager components in order, then the standard app details page,
     * and returns at the first launch that does not throw. One Intent is reused and only its
     * component is replaced between tries. If all four fail, the toast is shown.
     */
    private static void huaweiRunInBackground(Activity activity) {
        Intent intent = new Intent();
        try {
            // unflattenFromString reads "package/.Class", where a leading dot in the class part is
            // expanded with the package name.
            intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "huawei: com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.mainscreen.MainScreenActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "huawei: com.huawei.systemmanager/.mainscreen.MainScreenActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "huawei: com.huawei.systemmanager/.optimize.bootstart.BootStartActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            // Last screen in the chain; showAppPermissionSettings rethrows instead of catching, so
            // its failure lands in this catch and leads to the toast.
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "huawei: showAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Opens a vendor power-keeper screen, passing this app's package name and its app_name label
     * as extras. It falls back to the battery exemption request.
     */
    private static void xiaomiBackgroundUnlimited(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("package_label", activity.getString(R.string.app_name));
        intent.setComponent(ComponentName.unflattenFromString("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_backgroundUnlimited);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "xiaomi: com.miui.powerkeeper/.ui.HiddenAppsConfigActivity: " + Utils.getThrowableMessage(e));
        }
        // If the app is already exempt, no request is made and the toast is shown.
        if (!isIgnoringBatteryOptimizations(activity)
                && ignoreBattery(activity))
            return;
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Makes one attempt at a vendor autostart manager, with no generic settings fallback before
     * the toast.
     */
    private static void xiaomiAutoLaunch(Activity activity) {
        Intent intent = new Intent();

        intent.setComponent(ComponentName.unflattenFromString("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "xiaomi: com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Three stages: a vendor power consumption screen, then the exemption request when the app is
     * not yet exempt, then the top-level system Settings screen.
     */
    private static void oppoFreezeSettings(Activity activity) {
        Intent intent = new Intent();

        intent.setComponent(ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_freeze);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity: " + Utils.getThrowableMessage(e));
        }
        if (!isIgnoringBatteryOptimizations(activity)
                && ignoreBattery(activity))
            return;
        try {
            showSettings(activity, ACTIVITY_REQUEST_CODE_freeze /*freeze*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Checks with resolveActivity before launching. If the vendor background screen does not
     * resolve, it shows the toast and returns at once. The app details and Settings fallbacks
     * below therefore run only when the component resolves but startActivityForResult still
     * throws.
     */
    private static void oppoRunInBackground(Activity activity) {

        Intent intent = new Intent()
                .setComponent(ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"));
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
            return;
        }
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground);
            return;
        } catch (Throwable e) {
            // Logging getComponent() prints the ComponentName, so the log names the screen that
            // failed.
            Log.d(TAG, "oppo: " + intent.getComponent() + ": " + Utils.getThrowableMessage(e));
        }

        try {
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: showAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }
        try {
            showSettings(activity, ACTIVITY_REQUEST_CODE_runInBackground/* runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Tries four component names in sequence on the same Intent, covering different package and
     * class locations, before giving up with the toast.
     */
    private static void oppoAutoLaunch(Activity activity) {
        Intent intent = new Intent();

        intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: com.coloros.safecenter/.startupapp.StartupAppListActivity: " + Utils.getThrowableMessage(e));
        }
        intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.permission.startup.StartupAppListActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: com.coloros.safecenter/.permission.startup.StartupAppListActivity: " + Utils.getThrowableMessage(e));
        }
        intent.setComponent(ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: com.oppo.safe/.permission.startup.StartupAppListActivity: " + Utils.getThrowableMessage(e));
        }
        intent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/com.coloros.privacypermissionsentry.PermissionTopActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: com.coloros.safecenter/com.coloros.privacypermissionsentry.PermissionTopActivity: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * First an explicit component started with FLAG_ACTIVITY_NEW_TASK, then the launcher entries
     * of two packages, then the exemption request; each failure is logged before the next step.
     */
    private static void vivoHighBackgroundPowerConsume(Activity activity) {
        try {
            showActivity(activity, "com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume /*highBackgroundPowerConsume*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: com.iqoo.powersaving/com.iqoo.powersaving.PowerSavingManagerActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            // The three-argument showActivity starts the package's launcher intent; any exception
            // from it moves on to the next package.
            showActivity(activity, "com.iqoo.powersaving", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume /*highBackgroundPowerConsume*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: com.iqoo.powersaving: " + Utils.getThrowableMessage(e));
        }
        try {
            showActivity(activity, "com.iqoo.secure", ACTIVITY_REQUEST_CODE_highBackgroundPowerConsume /*highBackgroundPowerConsume*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: com.iqoo.secure: " + Utils.getThrowableMessage(e));
        }
        // Runs only after all three screens have thrown, and only if the app is not yet exempt.
        if (!isIgnoringBatteryOptimizations(activity)
                && ignoreBattery(activity))
            return;
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Puts packagename and a title holding the app name on one Intent, tries two permission-detail
     * components with it, and then falls back to the app details page.
     */
    private static void vivoAutoLaunch(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("packagename", activity.getPackageName());
        intent.putExtra("title", activity.getString(R.string.app_name));

        intent.setComponent(ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.SoftPermissionDetailActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: com.iqoo.secure/.safeguard.SoftPermissionDetailActivity: " + Utils.getThrowableMessage(e));
        }
        intent.setComponent(ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity"));
        try {
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_autoLaunch);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "vivo: showAutoLaunchSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Uses plain startActivity rather than startActivityForResult, so no result comes back to the
     * Activity for this screen.
     */
    private static void samsungAutoLaunch(Activity activity) {
        try {
            //jumpToAppDetail
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "samsung: jumpToAppDetail: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Opens the app details page with the background request code. If that throws, the failure is
     * logged and the method returns without a toast.
     */
    private static void samsungRunInBackground(Activity activity) {
        try {
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "samsung: showAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }
    }
    /**
     * Detects the vendor UI through two system features. oneOsVersion stays null when neither
     * feature is present. It becomes an empty string when one is, and becomes a parsed version
     * only if reflection finds SEM_PLATFORM_INT at or above 90000.
     */
    private static void samsungBatteryOptimized(Activity activity) {
        String oneOsVersion = null;
        if (activity.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile")
                || activity.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
            oneOsVersion = "";
            try {
                // One UI version is derived from SEM_PLATFORM_INT offset by 90000
                Field f = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT");
                int sem_platform_int = f.getInt(null);
                if (sem_platform_int >= 90000) {
                    // For example, 100500 becomes 10500, giving 10500 / 10000 = 1 and (10500 %
                    // 10000) / 100 = 5, so the version is "1.5". A value below 90000 leaves the
                    // string empty.
                    sem_platform_int -= 90000;
                    oneOsVersion = sem_platform_int / 10000 + "." + (sem_platform_int % 10000) / 100;
                }
            } catch (Throwable e) {
                Log.v(TAG, "samsung: get SEM_PLATFORM_INT: " + e, e);
            }
        }
        Log.i(TAG, "One OS version: " + oneOsVersion);
        // On API 24 and later with either feature present, the vendor battery screens are tried
        // only when no version was parsed, that is, when the string is empty. With a parsed
        // version, or without the feature, only the exemption request is tried. Each path that
        // fails ends in the toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && oneOsVersion != null) {
            if (oneOsVersion.isEmpty()) {
                // Tries an explicit battery activity first, then the launcher entries of three
                // packages in order, all with the background request code.
                Intent intent = new Intent();
                intent.putExtra("packagename", activity.getPackageName());
                intent.putExtra("title", activity.getString(R.string.app_name));

                intent.setComponent(
                        new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                try {
                    activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
                    return;
                } catch (Throwable e) {
                    Log.d(TAG, "samsung: com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity: " + Utils.getThrowableMessage(e));
                }
                try {
                    showActivity(activity, "com.samsung.android.lool", ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
                    return;
                } catch (Throwable e) {
                    Log.d(TAG, "samsung: com.samsung.android.lool: " + Utils.getThrowableMessage(e));
                }
                try {
                    showActivity(activity, "com.samsung.android.sm_cn", ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
                    return;
                } catch (Throwable e) {
                    Log.d(TAG, "samsung: com.samsung.android.sm_cn: " + Utils.getThrowableMessage(e));
                }
                try {
                    showActivity(activity, "com.samsung.android.sm", ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
                    return;
                } catch (Throwable e) {
                    Log.d(TAG, "samsung: com.samsung.android.sm: " + Utils.getThrowableMessage(e));
                }
            }
            if (!isIgnoringBatteryOptimizations(activity)
                    && ignoreBattery(activity))
                return;
        } else {
            if (!isIgnoringBatteryOptimizations(activity)
                    && ignoreBattery(activity))
                return;
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Passes packageName to a vendor security screen, then tries that package's launcher entry,
     * then top-level Settings.
     */
    private static void meizuRunInBackground(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.putExtra("packageName", activity.getPackageName());

            intent.setComponent(ComponentName.unflattenFromString("com.meizu.safe/com.meizu.safe.security.AppSecActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meizu: com.meizu.safe/com.meizu.safe.security.AppSecActivity: " + Utils.getThrowableMessage(e));
        }
        try {
            showActivity(activity, "com.meizu.safe", ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meizu: com.meizu.safe: " + Utils.getThrowableMessage(e));
        }
        try {
            showSettings(activity, ACTIVITY_REQUEST_CODE_runInBackground /*runInBackground*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oppo: showSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Targets a settings activity by nested class name, where $ separates the inner class. It then
     * tries the app details page and top-level Settings, and only after those have thrown does it
     * try the exemption request.
     */
    private static void oneplusBatteryOptimized(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.putExtra("packageName", activity.getPackageName());

            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$BgOptimizeAppListActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations /*ignoringBatteryOptimizations*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oneplus: com.android.settings: " + Utils.getThrowableMessage(e));
        }
        try {
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations /*ignoringBatteryOptimizations*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oneplus: showAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }
        try {
            showSettings(activity, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations /*ignoringBatteryOptimizations*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "oneplus: showSettings: " + Utils.getThrowableMessage(e));
        }
        if (!isIgnoringBatteryOptimizations(activity)
                && ignoreBattery(activity))
            return;
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Tries two explicit components, each on a fresh Intent carrying the packageName extra, then
     * top-level Settings.
     */
    private static void meituAutoLaunch(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.putExtra("packageName", activity.getPackageName());

            intent.setComponent(new ComponentName("com.meitu.mobile.security.autorun", "com.meitu.mobile.security.autorun.AutorunActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meitu: com.meitu.mobile.security.autorun: " + Utils.getThrowableMessage(e));
        }
        try {
            Intent intent = new Intent();
            intent.putExtra("packageName", activity.getPackageName());

            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$PhoneManagerActivity"));
            activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meitu: com.android.settings: " + Utils.getThrowableMessage(e));
        }
        try {
            showSettings(activity, ACTIVITY_REQUEST_CODE_autoLaunch /*autoLaunch*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meitu: showSettings: " + Utils.getThrowableMessage(e));
        }
        ToastUtils.showShort(activity, R.string.app_keepalive_your_phone_not_supported);
    }
    /**
     * Opens the app details page with the exemption request code; a failure is only logged, and no
     * toast follows.
     */
    private static void meituBatteryOptimized(Activity activity) {
        try {
            showAppPermissionSettings(activity, ACTIVITY_REQUEST_CODE_ignoringBatteryOptimizations /*ignoringBatteryOptimizations*/);
            return;
        } catch (Throwable e) {
            Log.d(TAG, "meitu: showAppPermissionSettings: " + Utils.getThrowableMessage(e));
        }
    }
    /**
     * Opens the system accessibility settings with their own request code, 7.
     */
    private static void otherSetting(Activity activity) {
        activity.startActivityForResult(
                new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS),
                ACTIVITY_REQUEST_CODE_ACCESSIBILITY_SETTINGS
        );
    }
    /**
     * Opens this app's page in system app settings through a package URI. Exceptions propagate to
     * the caller's try/catch, which then moves on to its next fallback.
     */
    private static void showAppPermissionSettings(Activity activity, int activityRequestCode) throws Throwable {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, activityRequestCode);
    }
    /**
     * Opens the top-level system Settings screen; as with the other helpers, errors go to the
     * caller rather than being caught here.
     */
    private static void showSettings(Activity activity, int activityRequestCode) throws Throwable {
        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), activityRequestCode);
    }
    /**
     * Starts an explicit component in a new task because of FLAG_ACTIVITY_NEW_TASK. With that
     * flag, startActivityForResult gets an immediate cancelled result instead of waiting for the
     * screen to close.
     */
    private static void showActivity(Activity activity, String packageName, String name, int activityRequestCode) throws Throwable {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, activityRequestCode);
    }
    /**
     * getLaunchIntentForPackage returns null when the package is absent or has no launcher
     * activity. Any exception from starting the intent goes to the caller's try/catch.
     */
    private static void showActivity(Activity activity, String packageName, int activityRequestCode) throws Throwable {
        activity.startActivityForResult(activity.getPackageManager().getLaunchIntentForPackage(packageName), activityRequestCode);
    }
}
