package com.mediatek.ctrl.sync;

import android.content.Context;

import com.mediatek.wearable.Controller;

/**
 * Stand-in for MediaTek's wearable SDK (not served): the data sync controller the app adds to
 * WearableManager. The app calls nothing on it beyond adding and removing it.
 */
public class DataSyncController extends Controller {
    private static DataSyncController instance;

    private DataSyncController() {
        super("DataSyncController", 5);
    }

    public static synchronized DataSyncController getInstance(Context context) {
        if (instance == null) {
            instance = new DataSyncController();
        }
        return instance;
    }
}
