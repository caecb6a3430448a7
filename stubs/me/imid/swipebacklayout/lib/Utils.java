/*
 * Stand-in for SwipeBackLayout's Utils (me.imid.swipebacklayout.lib; no registry serves the
 * library): makes an activity's window translucent so the one below shows while it slides away.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;

public class Utils {

    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            activity.setTranslucent(true);
            return;
        }
        // Before Android 11 only the hidden Activity.convertToTranslucent does it.
        try {
            for (Method method : Activity.class.getDeclaredMethods()) {
                if ("convertToTranslucent".equals(method.getName())) {
                    method.setAccessible(true);
                    method.invoke(activity, new Object[method.getParameterTypes().length]);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
