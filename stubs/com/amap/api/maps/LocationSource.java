// Stand-in for AMap's map SDK (com.amap.api.maps.LocationSource): where the map gets its my-
// location fixes from; the map activates it when my-location is turned on and hands it the listener
// that moves the dot.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
