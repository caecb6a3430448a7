/*
 * Reads and changes device location settings. One helper opens the system location settings screen
 * for a result. The other two report whether location is on: one from provider state, the other
 * from secure settings, depending on API level.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class LocationUtils {

    /**
     * Callers compare this against the request code in onActivityResult to spot a return from the
     * settings screen.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 1110;

    public static void setLocationService(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent,REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * 判断GPS或者网络定位是否打开
     */
    public static boolean isOPen(Context ctx) {
        LocationManager locationManager
                = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // True when either network or GPS location is enabled; false only when both are off.
        if (network || gps) {
            return true;
        }
        return false;
    }



    /**
     * 返回当前位置服务是否可用（true:可用，false：不可用）
     */
    public static boolean isLocationEnabled(Context context) {
        // From API 19, LOCATION_MODE gives one on/off answer; if the setting is missing, the
        // result is false.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE)
                        != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before API 19, the list of allowed providers is checked instead: an empty or null
            // string means no provider is allowed.
            String locationProviders = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

}
