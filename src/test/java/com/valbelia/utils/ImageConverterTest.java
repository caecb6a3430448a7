/*
 * Checks that run-length encoding writes the bitmap's last run in the same byte order as earlier
 * runs, in both 565 color orders.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valbelia.fundo.dialpushnew.ColorMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {

    @Test
    public void finalRunKeepsTheSameByteOrderAsTheOthers() {
        // Four red pixels then four blue ones: two runs, each count + pixel big-endian.
        Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) bitmap.setPixel(x, 0, x < 4 ? Color.RED : Color.BLUE);
        ImageConverter converter = new ImageConverter(bitmap, false, 0);
        // Each run is a count byte then the two pixel bytes, high byte first; switching to BGR565
        // swaps the pixel values of the two runs, while both counts stay 4.
        assertArrayEquals(new byte[]{4, (byte) 0xF8, 0x00, 4, 0x00, 0x1F}, converter.convert(ColorMode.RGB565));
        assertArrayEquals(new byte[]{4, 0x00, 0x1F, 4, (byte) 0xF8, 0x00}, converter.convert(ColorMode.BGR565));
    }
}
