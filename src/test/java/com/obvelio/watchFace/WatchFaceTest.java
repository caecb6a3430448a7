/*
 * Builds a small watch face file byte by byte in makeFace and checks that WatchFace.load reads its
 * size, items and RGB332 icons and rejects corrupted or short files. It also checks that
 * WatchFaceView draws the loaded face. makeFace writes the header, three item records and their
 * icons, then a CRC over everything from byte 4. A test that edits those bytes afterwards must
 * recompute the CRC, or load rejects the face. One further test checks that a single pixel
 * survives RGBX2222 encode and decode.
 */
package com.obvelio.watchFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvelio.watchFace.exception.InvalidFormatException;
import com.obvelio.watchFace.item.Item;
import com.obvelio.watchFace.item.Type;
import com.valbelia.bluetooth.utils.Crc32;
import com.valbelia.bluetooth.utils.Endian;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {
    /**
     * Each is one byte per pixel in RGB332: 0xE0 has all three red bits set and 0x1C all three
     * green bits, and the tests expect them to decode to 0xFFE00000 and 0xFF00E000.
     */
    private static final int RED_332 = 0xE0, GREEN_332 = 0x1C;

    /**
     * An E3FCFA6D face of 80x60 in RGB332: header, preview, background and one static icon item
     * (0x80 bytes each), then their icons, and the crc over everything after it.
     */
    public static byte[] makeFace(int faceId) {
        // The layout is a 64-byte header, three 0x80-byte items, then each icon as an 8-byte head
        // plus one byte per pixel: 64 + 384 + 308 + 4808 + 108 = 5672 bytes.
        byte[] b = new byte[64 + 3 * 0x80 + (8 + 20 * 15) + (8 + 80 * 60) + (8 + 10 * 10)];
        Endian.Little.putUint32(b, 4, 0xE3FCFA6DL);
        // The declared total length; the truncated copy in wrongCrcOrShortFileIsInvalid is
        // rejected because it disagrees with this value.
        Endian.Little.putUint32(b, 8, b.length);
        Endian.Little.putUint16(b, 12, 64);
        Endian.Little.putUint16(b, 14, 1);             // version
        Endian.Little.putUint32(b, 16, 64);            // preview item
        Endian.Little.putUint32(b, 20, 64 + 0x80);     // background item
        Endian.Little.putUint32(b, 24, 64 + 0x100);    // static items
        // This points at 448, where the icons begin, but the dynamic count at bytes 34..35 stays
        // zero, so nothing is read there as an item.
        Endian.Little.putUint32(b, 28, 64 + 0x180);    // dynamic items
        // Static item count of one.
        Endian.Little.putUint16(b, 32, 1);
        Endian.Little.putUint16(b, 36, 80);
        Endian.Little.putUint16(b, 38, 60);
        Endian.Little.putUint32(b, 40, faceId);
        b[45] = (byte) ColorMode.RGB332.getValue();
        // Icons are laid out back to back from 448: the preview at 448, the background at 756, and
        // the static icon at 5564, ending exactly at 5672.
        int icons = 64 + 3 * 0x80;
        icons = item(b, 64, Type.STATIC_PREVIEW, 0, 0, 20, 15, icons, GREEN_332);
        icons = item(b, 64 + 0x80, Type.STATIC_BACKGROUND, 0, 0, 80, 60, icons, RED_332);
        item(b, 64 + 0x100, Type.STATIC_ICON, 30, 20, 10, 10, icons, GREEN_332);
        // The CRC is written last over bytes 4 onward, so it covers the magic, the header and
        // every item and icon.
        Endian.Little.putUint32(b, 0, new Crc32(b, 4, b.length - 4).getCrc());
        return b;
    }

    /**
     * Writes an OUTER_ICON item with one icon of one colour at icon; returns where the next icon goes.
     */
    private static int item(byte[] b, int off, Type type, int x, int y, int w, int h, int icon, int color) {
        // The item record holds type, style, x, y, w and h at offsets 0..10, the icon offset at
        // 12, the icon size at 20 and the icon count at 24, all little-endian.
        Endian.Little.putUint16(b, off, type.getValue());
        Endian.Little.putUint16(b, off + 2, 0x04);      // Style.OUTER_ICON
        Endian.Little.putUint16(b, off + 4, x);
        Endian.Little.putUint16(b, off + 6, y);
        Endian.Little.putUint16(b, off + 8, w);
        Endian.Little.putUint16(b, off + 10, h);
        Endian.Little.putUint32(b, off + 12, icon);
        // The size is 8 head bytes plus w*h pixel bytes; for the 10x10 icon that makes 108.
        Endian.Little.putUint32(b, off + 20, 8 + w * h);
        Endian.Little.putUint16(b, off + 24, 1);
        // The icon head repeats w and h and gives the pixel byte count, then every pixel gets the
        // same colour byte.
        Endian.Little.putUint16(b, icon, w);
        Endian.Little.putUint16(b, icon + 2, h);
        Endian.Little.putUint32(b, icon + 4, w * h);
        Arrays.fill(b, icon + 8, icon + 8 + w * h, (byte) color);
        return icon + 8 + w * h;
    }

    @Test
    public void loadsSizesItemsAndIcons() throws Exception {
        WatchFace face = WatchFace.load(makeFace(7), true);

        assertEquals(80, face.getW());
        assertEquals(60, face.getH());
        assertEquals(Type.STATIC_PREVIEW, face.preview.type);
        assertEquals(Type.STATIC_BACKGROUND, face.background.type);
        assertEquals(0, face.dynamicItems.length);
        assertEquals(1, face.staticItems.length);
        Item icon = face.staticItems[0];
        assertEquals(Type.STATIC_ICON, icon.type);
        assertEquals(30, icon.pos.x);
        assertEquals(20, icon.pos.y);
        assertEquals(10, icon.rect.width);
        assertEquals(10, icon.rect.height);
        // Pixel (5,5) of the background is its red fill, and the icon's own pixel (5,5) is its
        // green fill.
        assertEquals(0xFFE00000, face.background.icons[0].image.getPixel(5, 5));
        assertEquals(0xFF00E000, icon.icons[0].image.getPixel(5, 5));
    }

    @Test
    public void sixtyFourColourDecodeInvertsEncode() {
        // The channels 0x40, 0xC0 and 0x80 have only their top two bits set, so two bits per
        // channel hold them without loss and decode must give them back unchanged.
        int[] pixels = {0xFF40C080};
        byte[] data = IconColorUtils.encode(pixels, 1, 1, false, ColorMode.RGBX2222, false, false, false, false);
        assertEquals(0xFF40C080, IconColorUtils.decode(data[0], ColorMode.RGBX2222));
    }

    @Test
    public void wrongCrcOrShortFileIsInvalid() {
        byte[] face = makeFace(7);
        // Flipping one bit inside the preview item leaves the length intact but breaks the CRC
        // over bytes 4 onward.
        face[100] ^= 1;
        assertInvalid(face, "crc check failed");
        // This gives 1000 bytes against a declared length of 5672; expecting the size message
        // means the size check runs before the CRC check.
        assertInvalid(Arrays.copyOf(makeFace(7), 1000), "Face size invalid");
        // Ten bytes fail earlier still, with the "too short" message.
        assertInvalid(new byte[10], "too short");
    }

    private static void assertInvalid(byte[] face, String message) {
        // Only an InvalidFormatException whose message contains the expected text passes; any
        // other exception fails the test.
        try {
            WatchFace.load(face);
            fail("loaded an invalid face");
        } catch (InvalidFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void viewDrawsThePreview() throws Exception {
        WatchFaceView view = new WatchFaceView(RuntimeEnvironment.getApplication());
        view.setWatchFace(WatchFace.load(makeFace(7)));
        // Both specs allow up to 160 pixels, yet the view measures to the face's own 80x60.
        view.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(80, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        assertEquals(0xFFE00000, bitmap.getPixel(5, 5));    // background
        assertEquals(0xFF00E000, bitmap.getPixel(35, 25));  // static icon at (30, 20)
    }

    @Test
    public void viewDrawsAnAnalogHandAtItsPosition() throws Exception {
        // the face's icon item made a second hand: one 10x10 image at (30, 20), rotated about
        // its centre, which therefore stays at (35, 25) whatever the time
        byte[] b = makeFace(7);
        // This moves the icon item from the static list to the dynamic one; it is the record at 64
        // + 0x100 that makeFace wrote.
        Endian.Little.putUint16(b, 32, 0);              // no static items
        Endian.Little.putUint32(b, 28, 64 + 0x100);     // the dynamic items start at it
        Endian.Little.putUint16(b, 34, 1);              // one dynamic item
        // Only its type changes; position, size and icon stay as makeFace wrote them.
        Endian.Little.putUint16(b, 64 + 0x100, Type.DYNAMIC_POINT_CLOCK_S.getValue());
        // The header and item bytes changed, so the CRC must be recomputed or load would reject
        // the face.
        Endian.Little.putUint32(b, 0, new Crc32(b, 4, b.length - 4).getCrc());
        WatchFaceView view = new WatchFaceView(RuntimeEnvironment.getApplication());
        view.setWatchFace(WatchFace.load(b));
        view.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // The hand is a solid 10x10 square, so whatever angle the current time gives, its centre
        // pixel stays green over the red background.
        assertEquals(0xFF00E000, bitmap.getPixel(35, 25));
    }
}
