/*
 * Reports whether the device currently has a connected network, going by ConnectivityManager's
 * active network.
 */
package com.pelrinor.weloopbtsmartdevice.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /** Whether a network is connected. */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected instead of throwing.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Same as isNetConnected. */
    public static boolean isConnect(Context context) {
        return isNetConnected(context);
    }
}
