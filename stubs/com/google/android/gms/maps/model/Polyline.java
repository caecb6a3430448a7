// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.model.Polyline): a line on
// the map stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapCanvas;
import standin.map.MapShape;

public final class Polyline extends MapShape {
    private final PolylineOptions options;

    public Polyline(MapCanvas view, PolylineOptions options) {
        super(view, true);
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    @Override
    protected void draw(Canvas canvas, MapCanvas view, Paint paint) {
        List<double[]> points = new ArrayList<>();
        for (LatLng point : options.points) {
            points.add(new double[]{point.latitude, point.longitude});
        }
        drawLine(canvas, view, paint, points, options.color, options.width);
    }
}
