/*
 * Looks up this app's resources by type and name at run time.
 */
package com.obvelio.utils;

import android.content.Context;

public class Res {

    /**
     * getIdentifier returns 0 when no such resource exists, and getText then throws
     * Resources.NotFoundException for that id.
     */
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringResId(Context context, String name) {
        return getId(context, "string", name);
    }

    public static CharSequence getText(Context context, String name) {
        return context.getText(getStringResId(context, name));
    }

    public static String getString(Context context, String name) {
        return getText(context, name).toString();
    }
}
