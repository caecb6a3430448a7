// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.CameraUpdateFactory): makes
// camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(view -> view.moveCamera(target.latitude, target.longitude, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(view -> view.zoomTo(zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // Tilt and bearing are dropped here, unlike Google Maps, which applies them.
        return newLatLngZoom(position.target, position.zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(view -> view.fit(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, padding));
    }
}
