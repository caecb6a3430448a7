// Stand-in for AMap's map SDK (com.amap.api.maps.model.MyLocationStyle): how the my-location dot is
// drawn (its icon and accuracy-circle colours).
package com.amap.api.maps.model;

import standin.map.LocationDot;

public class MyLocationStyle {
    BitmapDescriptor icon;
    int strokeColor = 0xFF2196F3;
    int radiusFillColor = 0x332196F3;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public MyLocationStyle radiusFillColor(int radiusFillColor) {
        this.radiusFillColor = radiusFillColor;
        return this;
    }

    /** Hands this style to the map stand-in's my-location dot. */
    public void applyTo(LocationDot dot) {
        dot.setStyle(icon == null ? null : icon.bitmap, icon == null ? 0 : icon.resId, strokeColor, radiusFillColor);
    }

    /** The stand-in only shows the dot; it neither follows nor rotates with the fix. */
    public MyLocationStyle myLocationType(int type) {
        return this;
    }
}
