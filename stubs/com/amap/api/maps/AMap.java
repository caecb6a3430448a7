// Stand-in for AMap's map SDK (com.amap.api.maps.AMap): the map controller of the TextureMapView
// stand-in. It keeps the camera, markers, polylines and circles it is given on that view, and the
// my-location dot, which it moves with the fixes of the LocationSource it activates.
package com.amap.api.maps;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import standin.map.LocationDot;
import standin.map.MapCanvas;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    private final MapCanvas view;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationDot locationDot;
    private LocationSource locationSource;
    private boolean myLocationEnabled;

    AMap(MapCanvas view) {
        this.view = view;
        this.locationDot = view.addShape(new LocationDot(view));
    }

    public void setMapType(int type) {
        view.setSatellite(type == MAP_TYPE_SATELLITE);
    }

    /** The stand-in draws no labels. */
    public void setMapLanguage(String language) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        style.applyTo(locationDot);
    }

    /** Turning my-location on activates the location source, turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(locationDot::setLocation);
        } else {
            locationSource.deactivate();
        }
    }

    /** The stand-in only shows the dot; it neither follows nor rotates with the fix. */
    public void setMyLocationType(int type) {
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

    /** The stand-in has nothing to load, so the map counts as loaded once the view's queue runs. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        if (listener != null) {
            view.post(listener::onMapLoaded);
        }
    }
}
