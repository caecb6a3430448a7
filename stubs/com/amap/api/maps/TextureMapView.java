// Stand-in for AMap's map SDK (com.amap.api.maps.TextureMapView): the map view; a renderer, so it
// is the plain map canvas that draws what its AMap was given. The lifecycle calls have nothing to
// do but let go of the location source on destroy.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import standin.map.MapCanvas;

public class TextureMapView extends MapCanvas {
    private final AMap map = new AMap(this);

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }
}
