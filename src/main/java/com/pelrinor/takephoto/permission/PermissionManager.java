/*
 * Decides from a method's name which runtime permission it needs, then checks the activity for
 * that permission. If the permission is held, the caller may proceed. If not, only the missing
 * permissions are requested and WAIT is returned. The result of the request comes back to the
 * activity later, outside this class.
 */
package com.pelrinor.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrinor.takephoto.model.TContextWrap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The permissions a TakePhoto call needs: the camera to take a photo, reading images to pick from
 * the gallery.
 */
public class PermissionManager {
    /**
     * The activity's permission-result callback receives this request code, so it can tell which
     * request the result answers.
     */
    private static final int REQUEST_CODE = 2000;

    public enum TPermissionType {
        /** The call may run. */
        GRANTED,
        /** The permissions were asked for; the call does not run now. */
        WAIT
    }

    /** GRANTED when the activity holds what method needs, else asks for the rest and gives WAIT. */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String name = method.getName();
        List<String> needed = new ArrayList<>();
        // The permission is chosen by method-name prefix. A name that matches neither branch
        // leaves needed empty, so the loop finds nothing missing and the method returns GRANTED.
        if (name.startsWith("onPickFromCapture")) {
            needed.add(Manifest.permission.CAMERA);
        } else if (name.startsWith("onPickFromGallery") || name.startsWith("onPickMultiple")) {
            // API level 33 and above split media access into separate permissions, so
            // READ_MEDIA_IMAGES is asked for there. Older levels ask for READ_EXTERNAL_STORAGE.
            needed.add(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        // The request is asynchronous. This method returns WAIT at once, and the call it guarded
        // is not repeated here when the user answers.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return TPermissionType.WAIT;
    }
}
