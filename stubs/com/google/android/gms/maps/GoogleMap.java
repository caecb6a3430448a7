// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.GoogleMap): the map
// controller of the MapView stand-in. It keeps the camera, markers, polylines and circles it is
// given on that view; with my-location on, it hands Android's LocationManager fixes to the dot and
// the listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import standin.map.LocationDot;
import standin.map.MapCanvas;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final long LOCATION_INTERVAL = 1000;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Called when a camera animation ends; the stand-in's moves end at once. */
    public interface CancelableCallback {
    }

    private final MapCanvas view;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationDot locationDot;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationListener fixListener;

    GoogleMap(MapCanvas view) {
        this.view = view;
        this.locationDot = view.addShape(new LocationDot(view));
    }

    public void setMapType(int type) {
        view.setSatellite(type == MAP_TYPE_SATELLITE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (fixListener != null) {
            manager.removeUpdates(fixListener);
            fixListener = null;
        }
        if (!enabled) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                fixListener = this::onFix;
                try {
                    manager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, fixListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // Without location permission the dot just stays off here; Google Maps instead
                    // throws SecurityException from setMyLocationEnabled.
                    fixListener = null;
                }
                return;
            }
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    private void onFix(Location location) {
        locationDot.setLocation(location);
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return view.addShape(new Marker(view, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return view.addShape(new Polyline(view, options));
    }

    public Circle addCircle(CircleOptions options) {
        return view.addShape(new Circle(view, options));
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(view);
    }

    /** The stand-in moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and the callback is never called, unlike Google Maps, which animates
     * over durationMs and then calls onFinish.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }
}
