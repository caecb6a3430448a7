/*
 * Reports whether a Service is running by matching its full class name against the system's list
 * of running services.
 */
package com.obvelio.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    public static boolean isRunning(Context context, Class <? extends Service> serviceClass) {
        return isRunning(context, serviceClass.getName());
    }

    public static boolean isRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Integer.MAX_VALUE asks for every entry. On API 26 and up the system returns only
            // this app's own services, and a null manager gives false.
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (info.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
