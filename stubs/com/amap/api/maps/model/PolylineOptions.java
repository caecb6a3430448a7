// Stand-in for AMap's map SDK (com.amap.api.maps.model.PolylineOptions): the points, colour and
// width of a line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** The stand-in draws every line in its one colour. */
    public PolylineOptions useGradient(boolean useGradient) {
        return this;
    }
}
