// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClient): hands on the fixes
// of Android's LocationManager (the first enabled provider, GPS first when asked) as AMapLocations,
// with the city from Android's Geocoder when the option asks for an address. A client that can't
// locate (no provider, no permission) reports one AMapLocation with a non-zero error code.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private static final int ERROR_NO_FIX = 1;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener fixListener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** The stand-in runs no background service, so there is no notification to remove. */
    public void disableBackgroundLocation(boolean removeNotification) {
    }

    public void startLocation() {
        stopLocation();
        String provider = pickProvider();
        if (provider == null) {
            fail("none");
            return;
        }
        fixListener = this::onFix;
        try {
            manager.requestLocationUpdates(provider, option.getInterval(), 0, fixListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            fixListener = null;
            // A missing location permission gets the same error code as having no enabled
            // provider, whereas the AMap SDK reports a missing permission with an error code of
            // its own.
            fail(provider);
        }
    }

    public void stopLocation() {
        if (fixListener != null) {
            manager.removeUpdates(fixListener);
            fixListener = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private String pickProvider() {
        if (manager == null) {
            return null;
        }
        String[] order = option.isGpsFirst()
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String provider : order) {
            if (manager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    private void onFix(Location location) {
        AMapLocation fix = new AMapLocation(location);
        if (option.isNeedAddress()) {
            fix.setCity(findCity(location));
        }
        if (option.isOnceLocation()) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(fix);
        }
    }

    private String findCity(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
        } catch (Exception e) {
            return null;
        }
    }

    private void fail(String provider) {
        final AMapLocation failure = new AMapLocation(provider, ERROR_NO_FIX);
        handler.post(() -> {
            if (listener != null) {
                listener.onLocationChanged(failure);
            }
        });
    }
}
