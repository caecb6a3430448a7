// Stand-in: what the AMap and Google Maps overlay stand-ins (markers, polylines, circles) share:
// each keeps what it was given and draws itself on a MapCanvas.
package standin.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public abstract class MapShape {
    private final MapCanvas view;
    private boolean visible;

    protected MapShape(MapCanvas view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    protected MapCanvas getView() {
        return view;
    }

    protected abstract void draw(Canvas canvas, MapCanvas view, Paint paint);

    /** A line through the points, given as {lat, lon} pairs. */
    protected static void drawLine(Canvas canvas, MapCanvas view, Paint paint, List<double[]> points, int color, float width) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = view.x(points.get(i)[1]), y = view.y(points.get(i)[0]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    protected static void drawCircle(Canvas canvas, MapCanvas view, Paint paint, double lat, double lon, double radius,
                                     int fillColor, int strokeColor, float strokeWidth) {
        float x = view.x(lon), y = view.y(lat), r = view.metersToPx(radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(x, y, r, paint);
    }

    /** The icon (a bitmap, or a drawable resource when bitmap is null) with its anchor at the point. */
    protected static void drawIcon(Canvas canvas, MapCanvas view, Paint paint, double lat, double lon,
                                   Bitmap bitmap, int resId, float anchorU, float anchorV) {
        if (bitmap == null && resId != 0) {
            bitmap = BitmapFactory.decodeResource(view.getResources(), resId);
        }
        float x = view.x(lon), y = view.y(lat);
        // With no bitmap and no resource, a plain red dot takes the place of the default marker
        // pin that AMap and Google Maps draw.
        if (bitmap == null) {
            paint.setColor(0xFFE53935);
            canvas.drawCircle(x, y, 8, paint);
        } else {
            canvas.drawBitmap(bitmap, x - anchorU * bitmap.getWidth(), y - anchorV * bitmap.getHeight(), paint);
        }
    }
}
