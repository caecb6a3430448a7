// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.UiSettings): the map stand-
// in draws no controls and takes no gestures, so these settings have nothing to change.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
