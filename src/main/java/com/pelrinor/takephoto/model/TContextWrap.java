/*
 * Fixes the Activity that is passed to of(), which is the only way to create one. Permission
 * checks use this activity.
 */
package com.pelrinor.takephoto.model;

import android.app.Activity;

/**
 * The activity that TakePhoto works for (permissions are asked for and results come back there).
 */
public class TContextWrap {
    private final Activity activity;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
