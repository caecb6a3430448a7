/*
 * Converts ARGB pixel arrays to and from packed byte formats, one codec per ColorMode, with
 * optional run-length compression. A static block registers a codec class and a compressor class
 * for each mode. getColorCodec and getCompressor create one instance per mode on first use and
 * cache it. encode runs codec, optional byte reversal, then optional compression; decode undoes
 * these in reverse order and can then clear alpha on one chosen color. PNG mode sends pixels
 * through ApiUrl.pngquant and writes the palette result as an indexed PNG.
 */
package com.obvelio.watchFace;

import ar.com.hjg.pngj.FilterType;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkGAMA;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import com.obvelio.fundo.ApiUrl;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link ColorMode}のコーデック
 */

public class IconColorUtils {
    /**
     * カラーコード(ARGB、0-255)とバイナリのカラー表現の変換メソッド
     * 基本的にbyte⇔[r,g,b,a]のエンコード・デコードに備わるべき項目だけを備える
     */
    public interface ColorCodec {
        /**
         * 値をカラーコードに
         */
        int decode(int value);

        /**
         * byte配列をカラーコード配列に
         */
        int[] decode(byte[] data, int width, int height, boolean transposed);

        /**
         * カラーコード配列をバイナリデータに
         */
        byte[] encode(int[] pixels, int width, int height, boolean hasAlpha, boolean transposed);

        /**
         * 色情報の深さを返す(bit)
         */
        int depth();
    }

    /**
     * Both methods take the codec's bits per pixel as depth; implementations round it up to whole
     * bytes to find pixel boundaries.
     */
    public interface Compressor {
        byte[] compress(byte[] bytes, int depth);

        byte[] decompress(byte[] data, int depth);
    }

    /**
     * Filled once by the static block and read only by the two getters; each mode's compressor is
     * chosen by its color mode, not set separately.
     */
    private static final Map<ColorMode, Class<? extends ColorCodec>> codecMap = new HashMap<>();
    private static final Map<ColorMode, Class<? extends Compressor>> compressorMap = new HashMap<>();

    static {
        // Only the two 16-bit modes get RLE; the rest use a pass-through, so the compress flag
        // changes nothing for them.
        registerColorCodec(ColorMode.RGBX2222, RGBX2222Codec.class, DummyCompressor.class);
        registerColorCodec(ColorMode.RGB332, RGB332Codec.class, DummyCompressor.class);
        registerColorCodec(ColorMode.RGB565, RGB565Codec.class, RLE.class);
        registerColorCodec(ColorMode.BGR565, BGR565Codec.class, RLE.class);
        registerColorCodec(ColorMode.PNG, PNGCodec.class, DummyCompressor.class);
    }

    /**
     * Registering the same mode again overwrites both entries, since HashMap.put replaces existing
     * keys.
     */
    private static void registerColorCodec(ColorMode mode, Class<? extends ColorCodec> codecCls, Class<? extends Compressor> compressCls) {
        codecMap.put(mode, codecCls);
        compressorMap.put(mode, compressCls);
    }

    /**
     * Lazily filled caches, one instance per mode; the codec classes shown keep no fields, so one
     * instance serves every call.
     */
    private static final Map<ColorMode, ColorCodec> codecInstanceMap = new HashMap<>();
    private static final Map<ColorMode, Compressor> compressorInstanceMap = new HashMap<>();

    /**
     * Creates the codec through the registered class's no-argument constructor on first request,
     * then returns the cached one. Being synchronized keeps two threads from each creating and
     * storing an instance for the same mode. An unregistered mode and a failing constructor both
     * end in IllegalArgumentException, the second with the cause attached.
     */
    public static synchronized ColorCodec getColorCodec(ColorMode colorMode) throws IllegalArgumentException {
        ColorCodec codec = codecInstanceMap.get(colorMode);
        if (codec == null) {
            Class cls = codecMap.get(colorMode);
            if (cls == null) {
                throw new IllegalArgumentException("Unsupported color mode: " + colorMode);
            }
            try {
                codecInstanceMap.put(colorMode, codec = (ColorCodec) cls.newInstance());
            } catch (Throwable cause) {
                throw new IllegalArgumentException("Unsupported color mode: " + colorMode, cause);
            }
        }
        return codec;
    }

    /**
     * Same caching as getColorCodec, except that a mode with no registered compressor falls back
     * to DummyCompressor rather than failing, and that instance is then cached under the mode.
     */
    public static synchronized Compressor getCompressor(ColorMode compressMode) throws IllegalArgumentException {
        Compressor compressor = compressorInstanceMap.get(compressMode);
        if (compressor == null) {
            Class cls = compressorMap.get(compressMode);
            cls = cls == null ? DummyCompressor.class : cls;
            try {
                compressorInstanceMap.put(compressMode, compressor = (Compressor) cls.newInstance());
            } catch (Throwable cause) {
                throw new IllegalArgumentException("Unsupported compress mode: " + compressMode, cause);
            }
        }
        return compressor;
    }

    /**
     * カラーをエンコード
     */
    public static byte[] encode(int[] original, int width, int height, boolean hasAlpha, ColorMode colorMode, boolean transposed, boolean reverseLSB, boolean test, boolean compress) {
        // Of the codecs shown, only PNGCodec reads hasAlpha, and it ignores transposed; the other
        // four do the reverse. decode must get the same mode, transposed and reverseLSB flags to
        // read this output back.
        ColorCodec codec = getColorCodec(colorMode);
        byte[] data = codec.encode(original, width, height, hasAlpha, transposed);
        // Reverses each 4-byte group in place, [b0 b1 b2 b3] becoming [b3 b2 b1 b0]; for 16-bit
        // modes a group holds two pixels, so [a0 a1 b0 b1] becomes [b1 b0 a1 a0]. One to three
        // trailing bytes past the last full group stay as they are. It runs before compression so
        // RLE compares the final byte order.
        if (reverseLSB) {
            // ABGR->RGBA
            for (int idx = 3; idx < data.length; idx += 4) {
                byte swap = data[idx];
                data[idx] = data[idx - 3];
                data[idx - 3] = swap;
                swap = data[idx - 1];
                data[idx - 1] = data[idx - 2];
                data[idx - 2] = swap;
            }
        }
        // depth lets RLE compare whole pixels, two bytes at a time for 16-bit modes. When
        // compression is off or does not shrink the data, the codec's own array is returned.
        return compress ? getCompressor(colorMode).compress(data, codec.depth()) : data;
    }

    /**
     * インデックスをカラーに
     */
    public static int decode(int value, ColorMode colorMode) {
        // For a value already packed in the mode, e.g. RGB565 0xF800 decodes to 0xFFF80000.
        return getColorCodec(colorMode).decode(value);
    }

    /**
     * デコード
     */
    public static int[] decode(byte[] data, int width, int height, ColorMode colorMode, boolean testAlpha, int transAlpha, boolean transposed, boolean reverseLSB) {
        ColorCodec codec = getColorCodec(colorMode);
        Compressor compressor = getCompressor(colorMode);
        int bitsPerPixel = codec.depth();
        // Rounds bits up to bytes: depth 6 or 8 gives 1, 16 gives 2, 32 gives 4.
        int bytesPerPixel = (bitsPerPixel + 7) / 8;
        // Compressed and raw input are told apart only by length. RLE.compress returns its input
        // unchanged unless the result is strictly shorter, so anything below full size must be
        // compressed. E.g. 10x10 RGB565 needs 200 bytes, so a 120-byte payload is decompressed.
        if (data.length < (width * height * bytesPerPixel)) {
            data = compressor.decompress(data, bitsPerPixel);
        }
        // Runs after decompression, mirroring encode where it ran before compression; reversing a
        // group twice restores it, so the same swap serves both directions.
        if (reverseLSB) {
            for (int idx = 3; idx < data.length; idx += 4) {
                byte swap = data[idx];
                data[idx] = data[idx - 3];
                data[idx - 3] = swap;
                swap = data[idx - 1];
                data[idx - 1] = data[idx - 2];
                data[idx - 2] = swap;
            }
        }
        int[] result = codec.decode(data, width, height, transposed);
        // The match compares the full ARGB value, and the four pixel codecs set alpha to 0xff, so
        // transAlpha needs 0xff alpha to match; e.g. 0xFF000000 turns decoded black into
        // 0x00000000.
        if (testAlpha) {
            // 透過色と一致する画素のアルファを0にする
            for (int idx = 0; idx < result.length; idx++) {
                if (result[idx] == transAlpha) {
                    result[idx] &= 0x00ffffff;
                }
            }
        }
        return result;
    }

    /**
     * ダミー圧縮器
     */
    public static class DummyCompressor implements Compressor {

        /**
         * Both directions return the argument array itself.
         */
        @Override
        public byte[] compress(byte[] bytes, int depth) {
            return bytes;
        }

        @Override
        public byte[] decompress(byte[] data, int depth) {
            return data;
        }
    }

    /**
     * ランレングス圧縮:[繰り返し回数(1byte、最大255)][画素]の並び
     */
    public static class RLE implements Compressor {

        @Override
        public byte[] compress(byte[] bytes, int depth) {
            // Output is records of [count byte][one pixel's bytes]. same counts pixels in the
            // current run, including the pixel at index last. The run starts at 1 for pixel 0.
            int bytesPerPixel = (depth + 7) / 8;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
            int last = 0;
            int same = 1;
            int nTotal = (bytes.length + bytesPerPixel - 1) / bytesPerPixel;
            // From the second pixel on, compares each pixel with the previous one byte by byte;
            // iSame stays bytesPerPixel only when every byte matches.
            for (int idx = 1; idx < nTotal; idx++) {
                int iSame = bytesPerPixel;
                for (int ix = 0; ix < bytesPerPixel; ix++) {
                    if (bytes[idx * bytesPerPixel + ix] == bytes[(idx - 1) * bytesPerPixel + ix]) {
                        continue;
                    }
                    iSame = ix;
                    break;
                }
                // A differing pixel ends the run, so the previous pixel is written with its count
                // and the counter restarts.
                if (iSame < bytesPerPixel) {
                    baos.write(same);
                    for (int ix = 0; ix < bytesPerPixel; ix++) {
                        baos.write(bytes[last * bytesPerPixel + ix]);
                    }
                    same = 0;
                }
                // Caps a run at 255 because the count is one unsigned byte. E.g. 300 identical
                // pixels are written as a record of 255 and then one of 45. After either flush
                // same is 0 and the increment below makes it 1, so no record ever has count 0.
                if (same == 255) {
                    baos.write(same);
                    for (int ix = 0; ix < bytesPerPixel; ix++) {
                        baos.write(bytes[last * bytesPerPixel + ix]);
                    }
                    same = 0;
                }
                last = idx;
                same += 1;
            }
            // Flushes the run still open at the end; this is the only record for an input whose
            // pixels are all equal.
            if (same > 0) {
                baos.write(same);
                for (int ix = 0; ix < bytesPerPixel; ix++) {
                    baos.write(bytes[last * bytesPerPixel + ix]);
                }
            }
            // Keeps the raw bytes unless the encoding is strictly shorter; decode depends on that
            // to detect compression by length. E.g. 16-bit pixels A A A B (8 bytes) become [3 A0
            // A1 1 B0 B1], 6 bytes, so the encoded form wins.
            return (baos.size() < bytes.length) ? baos.toByteArray() : bytes;
        }

        @Override
        public byte[] decompress(byte[] data, int depth) {
            // Reads each count as unsigned so counts above 127 are not negative, writes the
            // following pixel bytes that many times, then skips past them once. [3 A0 A1 1 B0 B1]
            // expands back to A A A B. The stream capacity is only a starting size.
            int bytesPerPixel = (depth + 7) / 8;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 3 / 2);
            int idx = 0;
            while (idx < data.length) {
                int appear = data[idx++] & 0xff;
                for (int ix = 0; ix < appear; ix++) {
                    baos.write(data, idx, bytesPerPixel);
                }
                idx += bytesPerPixel;
            }
            return baos.toByteArray();
        }
    }

    /**
     * pngquantで減色したパレット形式のPNGを出力するコーデック(デコードは行わない)
     */
    public static class PNGCodec implements IconColorUtils.ColorCodec {

        /**
         * Returns the value unchanged.
         */
        @Override
        public int decode(int value) {
            return value;
        }

        @Override
        public int[] decode(byte[] data, int width, int height, boolean transposed) {
            return new int[width * height];
        }

        @Override
        public byte[] encode(int[] pixels, int width, int height, boolean hasAlpha, boolean transposed) {
            // 結果:[パレット数(4byte LE)][パレット(RGBA×パレット数)][インデックス(width×height)]
            byte[] result = ApiUrl.pngquant(pixels, width, height, hasAlpha);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bit depth 8, no alpha channel, not grayscale, indexed: each pixel is one palette
            // index byte, so the palette can hold at most 256 entries.
            ImageInfo pngInfo = new ImageInfo(width, height, 8, false, false, true);
            PngWriter pngWriter = new PngWriter(baos, pngInfo);
            // Chunks are queued before the first row is written, so the writer places them ahead
            // of the image data.
            PngChunkGAMA pngGAMA = new PngChunkGAMA(pngInfo);
            pngGAMA.setGamma(0.45455);
            pngWriter.getMetadata().queueChunk(pngGAMA);
            PngChunkPLTE pngPLTE = new PngChunkPLTE(pngInfo);
            // Reads the entry count as a little-endian 32-bit value; bytes 10 00 00 00 give 16.
            int nEntry = (result[0] & 0xff) | ((result[1] & 0xff) << 8) | ((result[2] & 0xff) << 16) | ((result[3] & 0xff) << 24);
            pngPLTE.setNentries(nEntry);
            for (int idx = 0; idx < nEntry; idx++) {
                // Entry i starts at byte 4 + 4i, holding R, G, B and then alpha; the alpha byte is
                // read only for the tRNS chunk below.
                int entry = idx * 4 + 4;
                pngPLTE.setEntry(idx, result[entry] & 0xff, result[entry + 1] & 0xff, result[entry + 2] & 0xff);
            }
            pngWriter.getMetadata().queueChunk(pngPLTE);
            // The tRNS chunk is added only when hasAlpha is set.
            if (hasAlpha) {
                PngChunkTRNS pngTRNS = new PngChunkTRNS(pngInfo);
                int[] palAlpha = new int[nEntry];
                for (int idx = 0; idx < nEntry; idx++) {
                    int entry = idx * 4 + 4;
                    palAlpha[idx] = result[entry + 3] & 0xff;
                }
                pngTRNS.setPalletteAlpha(palAlpha);
                pngWriter.getMetadata().queueChunk(pngTRNS);
            }
            // One line object is reused for every row; each row sets all width index values before
            // writing it.
            ImageLineInt pngLine = new ImageLineInt(pngInfo);
            pngWriter.setFilterType(FilterType.FILTER_NONE);
            // Indices start right after the header and palette; with 16 entries the offset is 68,
            // so the pixel at row r, column c is at byte 68 + r * width + c.
            int offset = 4 + nEntry * 4;
            for (int idxRow = 0; idxRow < height; idxRow++) {
                for (int idxCol = 0; idxCol < width; idxCol++) {
                    pngLine.getScanline()[idxCol] = result[idxRow * width + offset + idxCol] & 0xff;
                }
                pngWriter.writeRow(pngLine, idxRow);
            }
            // end() finishes the PNG stream; the buffer is read only after that.
            pngWriter.end();
            return baos.toByteArray();
        }

        @Override
        public int depth() {
            // Gives 4 bytes per pixel, which decode uses in its length check and RLE would use as
            // its pixel size.
            return 32;
        }
    }

    /**
     * 64色
     */
    public static class RGBX2222Codec implements IconColorUtils.ColorCodec {

        @Override
        public int decode(int value) {
            // Keeps only the low 8 bits of the value; bits 1 and 0 carry no color here.
            byte[] data = new byte[1];
            data[0] = (byte) (value & 0xff);
            return decode(data, 1, 1, false)[0];
        }

        @Override
        public byte[] encode(int[] original, int width, int height, boolean hasAlpha, boolean transposed) {
            // Keeps the top two bits of each channel: red in bits 7-6, green in 5-4, blue in 3-2,
            // bits 1-0 zero. E.g. 0xFFC08040 packs to 0xE4 (red 11, green 10, blue 01).
            byte[] data = new byte[width * height];
            // Transposed output is column-major while the input stays row-major; in a 3x2 image
            // the pixel at x=1, y=0 lands at byte 1 * 2 + 0 = 2 instead of 1.
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        // 8bit -> 6bit
                        int pixel = original[hdx * width + wdx];
                        int RGBX = ((pixel >> 16) & 0xc0) | ((pixel >> 10) & 0x30) | ((pixel >> 4) & 0x0c);
                        data[wdx * height + hdx] = (byte) RGBX;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int pixel = original[hdx * width + wdx];
                        int RGBX = ((pixel >> 16) & 0xc0) | ((pixel >> 10) & 0x30) | ((pixel >> 4) & 0x0c);
                        data[hdx * width + wdx] = (byte) RGBX;
                    }
                }
            }
            return data;
        }

        @Override
        public int[] decode(byte[] data, int width, int height, boolean transposed) {
            // The byte is sign-extended to int, but each mask keeps only bits 7-2, so the sign
            // bits drop out. Each two-bit field returns to the top of its channel with zero low
            // bits and alpha 0xff, so 0xE4 gives back 0xFFC08040, while white comes back as
            // 0xFFC0C0C0.
            int[] pixels = new int[width * height];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        // 6bit -> 8bit
                        int dat = data[wdx * height + hdx];
                        pixels[hdx * width + wdx] = 0xff000000 | ((dat & 0xc0) << 16) | ((dat & 0x30) << (2 + 8)) | ((dat & 0x0c) << 4);
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int dat = data[hdx * width + wdx];
                        pixels[hdx * width + wdx] = 0xff000000 | ((dat & 0xc0) << 16) | ((dat & 0x30) << (2 + 8)) | ((dat & 0x0c) << 4);
                    }
                }
            }
            return pixels;
        }

        @Override
        public int depth() {
            return 6;
        }
    }

    /**
     * 256色
     */
    public static class RGB332Codec implements ColorCodec {

        @Override
        public int decode(int value) {
            byte[] data = new byte[1];
            data[0] = (byte) (value & 0xff);
            return decode(data, 1, 1, false)[0];
        }

        @Override
        public byte[] encode(int[] original, int width, int height, boolean hasAlpha, boolean transposed) {
            // Keeps the top 3 bits of red, 3 of green and 2 of blue in one byte, red highest.
            byte[] data = new byte[width * height];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        // 888 -> 332
                        int pixel = original[hdx * width + wdx];
                        int RGB = ((pixel >> 16) & 0xe0) | ((pixel >> 11) & 0x1c) | ((pixel >> 6) & 0x03);
                        data[wdx * height + hdx] = (byte) RGB;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int pixel = original[hdx * width + wdx];
                        int RGB = ((pixel >> 16) & 0xe0) | ((pixel >> 11) & 0x1c) | ((pixel >> 6) & 0x03);
                        data[hdx * width + wdx] = (byte) RGB;
                    }
                }
            }
            return data;
        }

        @Override
        public int[] decode(byte[] data, int width, int height, boolean transposed) {
            // Shifts each field back to the top of its channel; white packs to 0xFF and comes back
            // as 0xFFE0E0C0, since dropped low bits return as zeros.
            int[] pixels = new int[width * height];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        // 332 -> 888
                        int dat = data[wdx * height + hdx];
                        pixels[hdx * width + wdx] = 0xff000000 | ((dat & 0xe0) << 16) | ((dat & 0x1c) << (16 - 5)) | ((dat & 0x03) << 6);
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int dat = data[hdx * width + wdx];
                        pixels[hdx * width + wdx] = 0xff000000 | ((dat & 0xe0) << 16) | ((dat & 0x1c) << (16 - 5)) | ((dat & 0x03) << 6);
                    }
                }
            }
            return pixels;
        }

        @Override
        public int depth() {
            return 8;
        }
    }

    public static class RGB565Codec implements ColorCodec {

        @Override
        public int decode(int val) {
            byte[] data = new byte[2];
            data[0] = (byte) ((val >> 8) & 0xff);
            data[1] = (byte) (val & 0xff);
            return decode(data, 1, 1, false)[0];
        }

        @Override
        public byte[] encode(int[] original, int width, int height, boolean hasAlpha, boolean transposed) {
            // Packs 5 bits red, 6 green and 5 blue into 16 bits and stores the high byte first;
            // transposition works as in the one-byte codecs but with two bytes per pixel.
            byte[] data = new byte[width * height * 2];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        int pixel = original[hdx * width + wdx];
                        int RGB = ((pixel >> 8) & 0xf800) | ((pixel >> 5) & 0x7e0) | ((pixel >> 3) & 0x1f);
                        data[2 * (wdx * height + hdx)] = (byte) (RGB >> 8);
                        data[2 * (wdx * height + hdx) + 1] = (byte) RGB;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int idx = hdx * width + wdx;
                        int pixel = original[idx];
                        int RGB = ((pixel >> 8) & 0xf800) | ((pixel >> 5) & 0x7e0) | ((pixel >> 3) & 0x1f);
                        data[2 * idx] = (byte) (RGB >> 8);
                        data[2 * idx + 1] = (byte) RGB;
                    }
                }
            }
            return data;
        }

        @Override
        public int[] decode(byte[] data, int width, int height, boolean transposed) {
            // Red is the top 5 bits of the first byte; green spans the low 3 bits of the first
            // byte and the top 3 of the second; blue is the low 5 bits of the second. White (bytes
            // FF FF) decodes to 0xFFF8FCF8.
            int[] pixels = new int[width * height];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        int porMust = 2 * (wdx * height + hdx);
                        int red = data[porMust] & 0xf8;
                        int goo = ((data[porMust] & 0x07) << 5) | ((data[porMust + 1] & 0xe0) >> 3);
                        int mm = (data[porMust + 1] & 0x1f) << 3;
                        pixels[hdx * width + wdx] = 0xff000000 | (red << 16) | (goo << 8) | mm;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int idx = 2 * (hdx * width + wdx);
                        int red = data[idx] & 0xf8;
                        int goo = ((data[idx] & 0x07) << 5) | ((data[idx + 1] & 0xe0) >> 3);
                        int mm = (data[idx + 1] & 0x1f) << 3;
                        pixels[hdx * width + wdx] = 0xff000000 | (red << 16) | (goo << 8) | mm;
                    }
                }
            }
            return pixels;
        }

        @Override
        public int depth() {
            return 16;
        }
    }

    public static class BGR565Codec implements ColorCodec {

        @Override
        public int decode(int val) {
            // Same high-byte-first split as RGB565Codec, so a value must already be in this mode's
            // BGR order.
            byte[] data = new byte[2];
            data[0] = (byte) ((val >> 8) & 0xff);
            data[1] = (byte) (val & 0xff);
            return decode(data, 1, 1, false)[0];
        }

        @Override
        public byte[] encode(int[] original, int width, int height, boolean hasAlpha, boolean transposed) {
            // Same layout as RGB565 but with blue in the top 5 bits and red in the bottom 5. E.g.
            // 0xFFFF0000 packs to 0x001F, bytes 00 1F.
            byte[] data = new byte[width * height * 2];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        int pixel = original[hdx * width + wdx];
                        int RGB = ((pixel << 8) & 0xf800) | ((pixel >> 5) & 0x7e0) | ((pixel >> 19) & 0x1f);
                        data[2 * (wdx * height + hdx)] = (byte) (RGB >> 8);
                        data[2 * (wdx * height + hdx) + 1] = (byte) RGB;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int idx = hdx * width + wdx;
                        int pixel = original[idx];
                        int RGB = ((pixel << 8) & 0xf800) | ((pixel >> 5) & 0x7e0) | ((pixel >> 19) & 0x1f);
                        data[2 * idx] = (byte) (RGB >> 8);
                        data[2 * idx + 1] = (byte) RGB;
                    }
                }
            }
            return data;
        }

        @Override
        public int[] decode(byte[] data, int width, int height, boolean transposed) {
            int[] pixels = new int[width * height];
            if (transposed) {
                for (int wdx = 0; wdx < width; wdx++) {
                    for (int hdx = 0; hdx < height; hdx++) {
                        int porMust = 2 * (wdx * height + hdx);
                        int blu = data[porMust] & 0xf8;
                        int goo = ((data[porMust] & 0x07) << 5) | ((data[porMust + 1] & 0xe0) >> 3);
                        int red = (data[porMust + 1] & 0x1f) << 3;
                        pixels[hdx * width + wdx] = 0xff000000 | (red << 16) | (goo << 8) | blu;
                    }
                }
            } else {
                for (int hdx = 0; hdx < height; hdx++) {
                    for (int wdx = 0; wdx < width; wdx++) {
                        int idx = 2 * (hdx * width + wdx);
                        int blu = data[idx] & 0xf8;
                        int goo = ((data[idx] & 0x07) << 5) | ((data[idx + 1] & 0xe0) >> 3);
                        int red = (data[idx + 1] & 0x1f) << 3;
                        pixels[hdx * width + wdx] = 0xff000000 | (red << 16) | (goo << 8) | blu;
                    }
                }
            }
            return pixels;
        }

        @Override
        public int depth() {
            return 16;
        }
    }
}
