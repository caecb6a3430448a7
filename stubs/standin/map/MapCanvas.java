// Stand-in: the map view that the AMap (TextureMapView) and Google Maps (MapView) stand-ins share.
// Maps are renderers: this view keeps the camera and the shapes it is given and draws them simply
// (flat projection around the camera target, no tiles).
package standin.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapCanvas extends View {
    private static final double METERS_PER_DEGREE = 111320;

    private final List<MapShape> shapes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double targetLat;
    private double targetLon;
    private float zoom = 10;
    private boolean satellite;

    public MapCanvas(Context context) {
        super(context);
    }

    public MapCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <T extends MapShape> T addShape(T shape) {
        shapes.add(shape);
        invalidate();
        return shape;
    }

    public void toTop(MapShape shape) {
        if (shapes.remove(shape)) {
            shapes.add(shape);
            invalidate();
        }
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    public void moveCamera(double lat, double lon, float zoom) {
        targetLat = lat;
        targetLon = lon;
        this.zoom = zoom;
        invalidate();
    }

    public void zoomTo(float zoom) {
        moveCamera(targetLat, targetLon, zoom);
    }

    /**
     * Centres the camera on the box and picks the largest zoom that shows it inside the padding.
     * Like a real map, it needs the view's size, so it fails before the view has been laid out.
     */
    public void fit(double south, double west, double north, double east, int padding) {
        int w = getWidth() - 2 * padding, h = getHeight() - 2 * padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("map size can't be 0 before layout");
        }
        double span = Math.max(Math.max(north - south, east - west), 1e-6);
        double pxPerDegree = Math.min(w, h) / span;
        moveCamera((south + north) / 2, (west + east) / 2, (float) (Math.log(pxPerDegree * 360 / 256) / Math.log(2)));
    }

    public double getTargetLat() {
        return targetLat;
    }

    public double getTargetLon() {
        return targetLon;
    }

    public float getZoom() {
        return zoom;
    }

    public List<MapShape> getShapes() {
        return shapes;
    }

    private double pxPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public float x(double lon) {
        return (float) ((lon - targetLon) * pxPerDegree() + getWidth() / 2f);
    }

    /**
     * Latitude maps linearly to y here; AMap and Google Maps use Web Mercator, which stretches y
     * more and more away from the equator.
     */
    public float y(double lat) {
        return (float) ((targetLat - lat) * pxPerDegree() + getHeight() / 2f);
    }

    /**
     * A fixed 111320 metres per degree at every latitude, while on Web Mercator the pixels per
     * metre grow by 1/cos(latitude), so accuracy circles away from the equator come out smaller
     * here than on a real map.
     */
    public float metersToPx(double meters) {
        return (float) (meters / METERS_PER_DEGREE * pxPerDegree());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 70, 60) : Color.rgb(235, 232, 225));
        for (MapShape shape : shapes) {
            if (shape.isVisible()) {
                paint.reset();
                paint.setAntiAlias(true);
                shape.draw(canvas, this, paint);
            }
        }
    }
}
