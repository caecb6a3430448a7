package com.mediatek.ctrl.map;

import android.content.Context;

import com.mediatek.wearable.Controller;

/**
 * Stand-in for MediaTek's wearable SDK (not served): the message access controller the app adds to
 * WearableManager. The app calls nothing on it beyond adding and removing it.
 */
public class MapController extends Controller {
    private static MapController instance;

    private MapController() {
        super("MapController", 6);
    }

    public static synchronized MapController getInstance(Context context) {
        if (instance == null) {
            instance = new MapController();
        }
        return instance;
    }
}
