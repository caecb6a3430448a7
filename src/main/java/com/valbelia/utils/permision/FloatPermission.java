/*
 * Checks and requests the right to draw over other apps. checkPermission reports whether the right
 * is held, and applyPermission only opens the system settings page and reports nothing back, so
 * callers check again afterwards.
 */
package com.valbelia.utils.permision;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.valbelia.bluetooth.utils.Log;

/**
 * The permission to draw over other apps (the floating windows of FloatWindowManager).
 */
public class FloatPermission {
    private static final String TAG = FloatPermission.class.getSimpleName();

    public static boolean checkPermission(Context context) {
        // Below Android 6.0 (API 23) there is no runtime grant for overlays, so the right counts
        // as held without asking Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system page where the user allows it for this app.
     */
    public static void applyPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        try {
            // When no activity handles the settings intent, the failure is only logged and the
            // method returns normally.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "applyPermission: " + e);
        }
    }
}
