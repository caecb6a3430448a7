// Stand-in for Google Maps (Play services) (com.google.android.gms.maps.model.Circle): a circle on
// the map stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import standin.map.MapCanvas;
import standin.map.MapShape;

public final class Circle extends MapShape {
    private final CircleOptions options;

    public Circle(MapCanvas view, CircleOptions options) {
        super(view, options.visible);
        this.options = options;
    }

    @Override
    protected void draw(Canvas canvas, MapCanvas view, Paint paint) {
        if (options.center != null) {
            drawCircle(canvas, view, paint, options.center.latitude, options.center.longitude, options.radius,
                    options.fillColor, options.strokeColor, options.strokeWidth);
        }
    }
}
