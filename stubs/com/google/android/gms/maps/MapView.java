// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.MapView): the map view; a
// renderer, so it is the plain map canvas that draws what its GoogleMap was given. The map is
// handed out once the view's queue runs; the lifecycle calls have nothing to do but stop the
// location updates on destroy.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import standin.map.MapCanvas;

public class MapView extends MapCanvas {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }
}
