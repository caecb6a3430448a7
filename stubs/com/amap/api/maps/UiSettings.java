// Stand-in for AMap's map SDK (com.amap.api.maps.UiSettings): the map stand-in draws no controls
// and takes no gestures, so these settings have nothing to change.
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
