/*
 * Keeps one location client alive from onCreate to onDestroy. onCreate builds and configures the
 * client and makes this object its only listener. startLocation and stopLocation switch updates on
 * and off, and onLocationChanged passes each fix on to the listeners registered at that moment.
 * Calls made before onCreate or after onDestroy find a null client and do nothing.
 */
package com.valbelia.fundo.btnotification.newui2.motion.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Continuous location for a workout: one AMapLocationClient (GPS first, a fix every 2 s) whose
 * fixes go to every registered listener.
 */
public class AMapLocationManager implements AMapLocationListener {
    /**
     * Interval between fixes in milliseconds, handed to setInterval.
     */
    private static final long INTERVAL = 2000;

    private final Context mContext;
    private AMapLocationClient mLocationClient;
    private final List<AMapLocationListener> mListeners = new ArrayList<>();

    public AMapLocationManager(Context context) {
        // Only the application context is kept, so the long-lived client is not bound to the
        // calling activity.
        mContext = context.getApplicationContext();
    }

    public void onCreate() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setInterval(INTERVAL);
        option.setGpsFirst(true);
        // Updates keep coming instead of stopping after one fix, and no address lookup is
        // requested.
        option.setOnceLocation(false);
        option.setNeedAddress(false);
        mLocationClient = new AMapLocationClient(mContext);
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(this);
    }

    public void registerListener(AMapLocationListener listener) {
        // Null and duplicate listeners are ignored, so a listener registered twice still gets each
        // fix once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(AMapLocationListener listener) {
        mListeners.remove(listener);
    }

    public void startLocation() {
        if (mLocationClient != null) {
            mLocationClient.startLocation();
        }
    }

    public void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    public void onDestroy() {
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            // Nulled so that later start and stop calls do nothing; onCreate must run again before
            // locating restarts.
            mLocationClient = null;
        }
        mListeners.clear();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Loops over a copy, so a listener can unregister itself (or register another) while being
        // notified without a ConcurrentModificationException.
        for (AMapLocationListener listener : new ArrayList<>(mListeners)) {
            listener.onLocationChanged(location);
        }
    }
}
