/*
 * Stores the application context rather than the caller's context; onCreate and onDestroy are
 * empty.
 */
package com.obvelio.fundo.service;

import android.content.Context;

public class ConnectManager {
    public final Context mContext;

    public ConnectManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void onCreate() {

    }

    public void onDestroy() {

    }
}
