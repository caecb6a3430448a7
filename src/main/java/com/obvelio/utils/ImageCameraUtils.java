/*
 * Decides whether camera notifications can be used: the runtime permissions for the running
 * Android version must be granted and a stored user preference must be on.
 */
package com.obvelio.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageCameraUtils {
    private static final String TAG = ImageCameraUtils.class.getSimpleName();

    /**
     * 始终需要相机权限；Q 版本以下还需要 WRITE_EXTERNAL_STORAGE 权限
     * */
    public static String[] requiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    public static boolean hasPermissions(Context context) {
        return PermissionUtils.hasPermission(context, requiredPermissions());
    }

    public static boolean isNotifyEnabled(Context context) {
        // Reads TB_CAMERA_NOTIFY from the USER preferences, defaulting to true, so notifications
        // count as on until switched off.
        return SharedPreUtil.getParam(context, "USER", "TB_CAMERA_NOTIFY", true);
    }

    public static boolean isNotifyUsable(Context context) {
        // Short-circuits, so the preference is read only once permissions are held.
        return hasPermissions(context) && isNotifyEnabled(context);
    }


}
