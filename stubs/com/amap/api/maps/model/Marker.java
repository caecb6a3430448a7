// Stand-in for AMap's map SDK (com.amap.api.maps.model.Marker): a marker on the map stand-in, drawn
// as its icon (or a dot) at its position.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import standin.map.MapCanvas;
import standin.map.MapShape;

public final class Marker extends MapShape {
    private final MarkerOptions options;

    public Marker(MapCanvas view, MarkerOptions options) {
        super(view, true);
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** Draws this marker above the others. */
    public void setToTop() {
        getView().toTop(this);
    }

    @Override
    protected void draw(Canvas canvas, MapCanvas view, Paint paint) {
        if (options.position != null) {
            BitmapDescriptor icon = options.icon;
            drawIcon(canvas, view, paint, options.position.latitude, options.position.longitude,
                    icon == null ? null : icon.bitmap, icon == null ? 0 : icon.resId, options.anchorU, options.anchorV);
        }
    }
}
