/*
 * Turns an Android Bitmap into a byte array in one of the colour layouts listed in
 * allSupportColorMode, reading pixels row by row from the top-left corner. The constructor fixes
 * where pixel data begins: after a caller-reserved gap and, if requested, an 8-byte header.
 * convert fills that header with width, height and payload length once the pixel bytes are built.
 * Most modes pack each pixel into one byte by keeping the top bits of each channel. The two 565
 * modes return either raw 16-bit pixels or a run-length stream, whichever is shorter, and RGBX4444
 * packs two pixels into three bytes. In every mode the reserved leading bytes come back as zeros
 * for the caller to fill.
 */
package com.valbelia.utils;

import android.graphics.Bitmap;

import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.fundo.dialpushnew.ColorMode;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

/**
 * 图片转换器
 */
public class ImageConverter {

    /** 所有支持的色彩空间 */
    public static final List<ColorMode> allSupportColorMode = Arrays.asList(
            ColorMode.ARGB,
            ColorMode.RGBA,

            ColorMode.BGR222,
            ColorMode.BGR233,
            ColorMode.BGR323,
            ColorMode.BGR332,

            ColorMode.RGB111,
            ColorMode.RGB222,
            ColorMode.RGB233,
            ColorMode.RGB323,
            ColorMode.RGB332,
            ColorMode.RGB565,
            ColorMode.BGR565,

            ColorMode.BGRX2222,
            ColorMode.RGBX2222,

            ColorMode.RGBX4444
    );

    /**
     * Source image; convert reads it through getPixel on every call, so each conversion rescans
     * the whole bitmap.
     */
    private final Bitmap mBitmap;

    /** 是否需要在图片数据之前填充图片头部信息 */
    private boolean mFillImageHead;

    /**
     * 输出的图片数据，为了方便后续将数据发送到设备，此处可保留头部一定字节数来处理自定义数据，<br/>
     * 例如一些不通用的指令头、指令内容长度等信息
     */
    private final int mReserveHeadBytes;

    /**
     * 图片数据起始下标
     *
     * @see #mReserveHeadBytes
     * @see #mFillImageHead
     */
    private final int mPixelStartIdx;

    /**
     *
     * @param bitmap 需要转换的图片
     * @param fillImageHead 是否需要在图片数据之前填充图片头部信息
     * @param reserveHeadBytes
     * 输出的图片数据，为了方便后续将数据发送到设备，此处可保留头部一定字节数来处理自定义数据，<br/>
     * 例如一些不通用的指令头、指令内容长度等信息。
     */
    public ImageConverter(Bitmap bitmap, boolean fillImageHead, int reserveHeadBytes) {
        mBitmap = bitmap;
        mFillImageHead = fillImageHead;
        mReserveHeadBytes = reserveHeadBytes;
        // Example: reserveHeadBytes 4 with fillImageHead true gives 12, so bytes 0-3 are reserved,
        // bytes 4-11 hold the header and pixels start at byte 12.
        mPixelStartIdx = reserveHeadBytes + (mFillImageHead ? 8 : 0);
    }

    /**
     * Rejects any mode outside allSupportColorMode before touching the bitmap. It then builds the
     * pixel bytes after the leading gap and writes the header last, because the header's length
     * field depends on the final array size.
     */
    public byte[] convert(ColorMode colorMode) {
        if (!allSupportColorMode.contains(colorMode)) {
            throw new InvalidParameterException("不支持的色彩空间：" + colorMode.getName());
        }

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        byte[] res = null;

        // 逐像素的数据起始下标，由于可能有头部描述，因此起始下标可能大于 0
        int pixIdx = mPixelStartIdx;

        switch (colorMode) {
            // Android colour ints hold alpha, red, green and blue from the high byte to the low
            // byte; each is stored whole through Endian.Little at 4 bytes per pixel.
            case ARGB:
                res = new byte[width * height * 4 + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        Endian.Little.putUint32(res, pixIdx, pixel);
                        pixIdx += 4;
                    }
                }
                break;

            // Reorders each colour int into the byte sequence red, green, blue, alpha.
            case RGBA:
                res = new byte[width * height * 4 + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        res[pixIdx++] = (byte) ((pixel >> 16) & 0xFF);
                        res[pixIdx++] = (byte) ((pixel >> 8) & 0xFF);
                        res[pixIdx++] = (byte) (pixel & 0xFF);
                        res[pixIdx++] = (byte) ((pixel >> 24) & 0xFF);
                    }
                }
                break;

            // Byte layout 00BBGGRR, keeping the top two bits of each channel; for example, opaque
            // pure red 0xFFFF0000 gives r 3, g 0, b 0, so the byte is 0x03.
            case BGR222:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0) >> 2;
                        int g = ((pixel >> 8) & 0xC0) >> 4;
                        int r = ((pixel >> 16) & 0xC0) >> 6;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout BBGGGRRR: two blue bits at the top, three green bits, then three red
            // bits.
            case BGR233:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0);
                        int g = ((pixel >> 8) & 0xE0) >> 2;
                        int r = ((pixel >> 16) & 0xFF) >> 5;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout BBBGGRRR: three blue bits, two green bits, three red bits.
            case BGR323:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xE0);
                        int g = ((pixel >> 8) & 0xC0) >> 3;
                        int r = ((pixel >> 16) & 0xE0) >> 5;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout BBBGGGRR: three blue bits, three green bits, two red bits.
            case BGR332:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xE0);
                        int g = ((pixel >> 8) & 0xE0) >> 3;
                        int r = ((pixel >> 16) & 0xC0) >> 6;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout 00000RGB: a channel's bit is set only when that channel is 128 or more,
            // so white gives 0x07 and 0xFF7F0000 gives 0x04.
            case RGB111:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xFF) >> 7;
                        int g = ((pixel >> 8) & 0x80) >> 6;
                        int r = ((pixel >> 16) & 0x80) >> 5;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout 00RRGGBB, the mirror image of BGR222.
            case RGB222:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0) >> 6;
                        int g = ((pixel >> 8) & 0xC0) >> 4;
                        int r = ((pixel >> 16) & 0xC0) >> 2;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout RRGGGBBB.
            case RGB233:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xE0) >> 5;
                        int g = ((pixel >> 8) & 0xE0) >> 2;
                        int r = ((pixel >> 16) & 0xC0);
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout RRRGGBBB.
            case RGB323:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xE0) >> 5;
                        int g = ((pixel >> 8) & 0xC0) >> 3;
                        int r = ((pixel >> 16) & 0xE0);
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Byte layout RRRGGGBB; for example, 0xFFFF8040 gives r 0xE0, g 0x10 and b 0x01, so
            // the byte is 0xF1.
            case RGB332:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0) >> 6;
                        int g = ((pixel >> 8) & 0xE0) >> 3;
                        int r = ((pixel >> 16) & 0xE0);
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;
            // Fills res with raw 16-bit pixels while building a run-length stream of (count, high
            // byte, low byte) triples in bos, then keeps the shorter of the two.
            case RGB565:
                res = new byte[width * height * 2 + mPixelStartIdx];
                // 按照原始数据大小的 8/5 来分配 ByteArrayOutputStream 的容量
                ByteArrayOutputStream bos = new ByteArrayOutputStream(res.length * 8 / 5);
                try {
                    // Writes mPixelStartIdx zero bytes first, so the run-length stream has the
                    // same reserved gap and header slot as the raw array.
                    // OutputStream.write(byte[]) declares IOException, hence the try block.
                    bos.write(new byte[mPixelStartIdx]);
                } catch (Exception e) {
                    // nothing
                }
                // current -1 means no run has started yet; packed pixels lie in 0..0xFFFF, so -1
                // only ever matches before the first pixel.
                int count = 0, current = -1;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        // Packs to RRRRRGGGGGGBBBBB, so white becomes 0xFFFF; the value is written
                        // into res through Endian.Big.
                        int b = (pixel & 0xF8) >> 3;
                        int g = ((pixel >> 8) & 0xFC) << 3;
                        int r = ((pixel >> 16) & 0xF8) << 8;
                        pixel = r | g | b;
                        Endian.Big.putUint16(res, pixIdx, pixel);
                        pixIdx += 2;

                        if (current == -1) {
                            current = pixel;
                            count = 1;
                        } else {
                            if (pixel == current) {
                                // Runs are capped at 255 so the count fits in one byte. For
                                // example, 300 identical pixels give (255,hi,lo) then (45,hi,lo).
                                // Resetting count to 0 lets the next equal pixel restart at 1.
                                if (++count == 255) {
                                    bos.write(count);
                                    // OutputStream.write(int) keeps only the low 8 bits, so
                                    // current >> 8 emits the high byte and current emits the low
                                    // byte.
                                    bos.write(current >> 8); // 高八位
                                    bos.write(current); // 低八位
                                    current = pixel;
                                    count = 0;
                                }
                            } else {
                                // count is 0 here only when a 255-run was just flushed, so no
                                // empty triple is written.
                                if (count > 0) {
                                    bos.write(count);
                                    bos.write(current >> 8); // 高八位
                                    bos.write(current); // 低八位
                                }

                                current = pixel;
                                count = 1;
                            }
                        }
                    }
                }
                // Flushes the final run; it is skipped if the image was empty or the last run
                // ended exactly at 255.
                if (count > 0) {
                    bos.write(count);
                    bos.write(current >> 8); // 高八位
                    bos.write(current); // 低八位
                }
                // The run-length form replaces the raw array only when strictly shorter; a
                // zero-pixel image keeps the raw array of just the leading gap.
                if (bos.size() < res.length) res = bos.toByteArray();
                break;

            // Same scheme as RGB565, but the 16-bit layout is BBBBBGGGGGGRRRRR, so blue takes the
            // high bits.
            case BGR565:
                res = new byte[width * height * 2 + mPixelStartIdx];
                bos = new ByteArrayOutputStream(res.length * 8 / 5);
                try {
                    bos.write(new byte[mPixelStartIdx]);
                } catch (Exception e) {
                    // nothing
                }
                count = 0;
                current = -1;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xF8) << 8;
                        int g = ((pixel >> 8) & 0xFC) << 3;
                        int r = ((pixel >> 16) & 0xF8) >> 3;
                        pixel = b | g | r;
                        Endian.Big.putUint16(res, pixIdx, pixel);
                        pixIdx += 2;

                        if (current == -1) {
                            current = pixel;
                            count = 1;
                        } else {
                            if (pixel == current) {
                                if (++count == 255) {
                                    bos.write(count);
                                    bos.write(current >> 8); // 高八位
                                    bos.write(current); // 低八位
                                    current = pixel;
                                    count = 0;
                                }
                            } else {
                                if (count > 0) {
                                    bos.write(count);
                                    bos.write(current >> 8); // 高八位
                                    bos.write(current); // 低八位
                                }

                                current = pixel;
                                count = 1;
                            }
                        }
                    }
                }
                if (count > 0) {
                    bos.write(count);
                    bos.write(current >> 8);
                    bos.write(current);
                }
                if (bos.size() < res.length) res = bos.toByteArray();

                break;

            // Byte layout BBGGRR00, with the low two bits always zero.
            case BGRX2222:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0);
                        int g = ((pixel >> 8) & 0xC0) >> 2;
                        int r = ((pixel >> 16) & 0xC0) >> 4;
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;

            // Byte layout RRGGBB00, with the low two bits always zero.
            case RGBX2222:
                res = new byte[width * height + mPixelStartIdx];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        int b = (pixel & 0xC0) >> 4;
                        int g = ((pixel >> 8) & 0xC0) >> 2;
                        int r = ((pixel >> 16) & 0xC0);
                        res[pixIdx++] = (byte) (r | g | b);
                    }
                }
                break;

            // Takes the top nibble of each channel and packs each pair of pixels into three bytes:
            // R0G0, B0R1, G1B1. pre carries the first pixel's blue until its partner arrives.
            case RGBX4444:
                bos = new ByteArrayOutputStream();
                try {
                    bos.write(new byte[mPixelStartIdx]);
                } catch (Exception e) {
                    // nothing
                }
                byte pre = 0;
                boolean isOdd = false;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = mBitmap.getPixel(x, y);
                        if (isOdd) {
                            // Second pixel of a pair: r ends up holding red's top nibble in its
                            // low four bits, g holds green's top nibble in its high bits, and b
                            // holds blue's top nibble after masking with 0xF.
                            int r = (pixel >> 16) >> 4;
                            int g = (pixel >> 8) & 0xF0;
                            int b = pixel >> 4;
                            bos.write((byte) (pre & 0xF0 | r & 0xF));
                            bos.write((byte) (g | b & 0xF));
                            isOdd = false;
                        } else {
                            // First pixel of a pair: red's top nibble goes high and green's top
                            // nibble goes low; pre keeps the low byte, whose high nibble is blue's
                            // top nibble.
                            int r = (pixel >> 16) & 0xF0;
                            int g = (pixel >> 8) >> 4;
                            int b = pixel;
                            bos.write((byte) (r | g & 0xF));
                            pre = (byte) b;
                            isOdd = true;
                        }
                    }
                    // A row with an odd pixel count ends with an unpaired pixel. Its blue nibble
                    // is flushed with a zero low nibble, and the extra zero byte below pads the
                    // row. Each row therefore takes ceil(width/2)*3 bytes: width 3 gives 6 bytes,
                    // the same as width 4. Each row starts pairing afresh.
                    if (isOdd) {
                        bos.write((byte) (pre & 0xF0));
                        isOdd = false;
                    }
                    if (width % 2 == 1) {
                        bos.write(0);
                    }
                }
                // No raw array is built for this mode, so the stream, including its leading zero
                // gap, is the result.
                res = bos.toByteArray();
                break;

            default:
                throw new RuntimeException("暂不支持的色彩空间：" + colorMode.getName());
        }

        if (null == res) {
            throw new RuntimeException("色彩空间转换失败: " + colorMode.getName());
        } else if (mFillImageHead) {
            // Width and height are stored as 16-bit values through Endian.Little, straight after
            // the reserved gap.
            Endian.Little.putUint16(res, mReserveHeadBytes, width);
            Endian.Little.putUint16(res, mReserveHeadBytes + 2, height);

            // The length counts only the bytes after the header. For a 10x10 RGB565 image kept raw
            // with reserve 4, res.length is 212 and the field is 200. If the run-length form won,
            // the field is its shorter size.
            Endian.Little.putUint32(res, mReserveHeadBytes + 4, res.length - mReserveHeadBytes - 8);
        }
        return res;
    }

}
