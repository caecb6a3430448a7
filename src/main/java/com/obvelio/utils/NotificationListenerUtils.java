/*
 * Checks and resets this app's notification-listener access. It can report whether the system
 * lists the app's package as an enabled listener, whether the given service is running, and it can
 * switch the service component off and back on.
 */
package com.obvelio.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

public class NotificationListenerUtils {

    public static boolean isEnabled(Context context) {
        // The check is by package name, so it is true if any listener service of this app is
        // enabled.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isRunning(Context context, Class<? extends NotificationListenerService> notificationListenerService) {
        return ServiceUtils.isRunning(context, notificationListenerService);
    }

    public static void toggle(Context context, Class<? extends NotificationListenerService> notificationListenerService) {
        ComponentName componentName = new ComponentName(context, notificationListenerService);
        PackageManager packageManager = context.getPackageManager();
        // Disabling and then enabling, in that order, leaves the component enabled. DONT_KILL_APP
        // keeps either change from killing the app process.
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
