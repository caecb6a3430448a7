/*
 * Decodes an image file into a Bitmap and makes new ARGB_8888 bitmaps that show a picture clipped
 * to a circle or a rounded rectangle. Both shapers draw the mask shape first, then draw the
 * picture with SRC_IN, which keeps picture pixels only where the mask was drawn. The input bitmap
 * is only read.
 */
package com.pelrinor.weloopbtsmartdevice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Loading and shaping of the avatar picture.
 */
public class ImageCacheUtil {

    /** The picture in the file, or null when it cannot be read. */
    public static Bitmap getLoacalBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The largest centred square of the picture cut to a circle.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The offsets centre the square crop: a 300x200 picture gives size 200, left 50 and top 0,
        // so the source rect is (50,0)-(250,200).
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle becomes the destination alpha that SRC_IN tests, so it must be drawn
        // before the picture; anti-aliasing softens its edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The picture scaled to width x height with its corners rounded by roundPx.
     */
    public static Bitmap createFramedPhoto(int width, int height, Bitmap bitmap, int roundPx) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        // Same masking as toRoundBitmap: this rounded rectangle must be on the canvas before the
        // SRC_IN draw below.
        canvas.drawRoundRect(rect, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect takes the whole picture and stretches it to width x height, so its
        // proportions change when the sizes differ.
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }
}
