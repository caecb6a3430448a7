// Stand-in: the my-location dot that the AMap and Google Maps stand-ins draw for the last fix they
// were handed: the icon (or a dot) with the accuracy circle around it.
package standin.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

public final class LocationDot extends MapShape {
    private Location location;
    private Bitmap icon;
    private int iconRes;
    private int strokeColor = 0xFF2196F3;
    private int fillColor = 0x332196F3;

    public LocationDot(MapCanvas view) {
        super(view, true);
    }

    public void setStyle(Bitmap icon, int iconRes, int strokeColor, int fillColor) {
        this.icon = icon;
        this.iconRes = iconRes;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        getView().invalidate();
    }

    public void setLocation(Location location) {
        this.location = location;
        getView().invalidate();
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isVisible() {
        return location != null;
    }

    @Override
    protected void draw(Canvas canvas, MapCanvas view, Paint paint) {
        drawCircle(canvas, view, paint, location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                fillColor, strokeColor, 2);
        drawIcon(canvas, view, paint, location.getLatitude(), location.getLongitude(), icon, iconRes, 0.5f, 0.5f);
    }
}
