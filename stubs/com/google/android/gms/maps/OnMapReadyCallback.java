// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.OnMapReadyCallback): gets
// the map once the MapView stand-in has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
