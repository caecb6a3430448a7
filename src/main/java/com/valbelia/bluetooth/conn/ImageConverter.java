/*
 * Turns an Android Bitmap into the byte payload of a device image, either through the shared
 * IconColorUtils encoder or through the per-mode packers in the single-argument convert. Both
 * paths build the same buffer layout: mReserveHeadBytes bytes left for the caller's message
 * header, then an optional 8-byte little-endian block of width, height and payload length, then
 * the pixel data starting at mPixelStartIdx. Pixels are read row by row, left to right, and each
 * packed mode keeps only the top bits of each channel. The 565 modes may swap the raw pixels for a
 * run-length stream, and PNG builds an indexed PNG from a quantized palette.
 */
package com.valbelia.bluetooth.conn;

import android.graphics.Bitmap;

import ar.com.hjg.pngj.FilterType;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkGAMA;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import com.obvelio.fundo.ApiUrl;
import com.obvelio.watchFace.ColorMode;
import com.obvelio.watchFace.IconColorUtils;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.EnumSet;

public class ImageConverter {
   /**
    * Compile-time switch; while true, RGB565 and BGR565 build a run-length stream alongside the
    * raw buffer and keep whichever is shorter.
    */
   private static final boolean ShouldRLE = true;

   /**
    * Modes accepted by convert(ColorMode); any other mode is rejected with
    * InvalidParameterException before any pixel is read. Every member has its own case in the
    * switch below.
    */
   public static final EnumSet<ColorMode> allSupportColorMode =
           EnumSet.of(ColorMode.ARGB, ColorMode.RGBA,
           ColorMode.BGR222, ColorMode.BGR233, ColorMode.BGR323, ColorMode.BGR332,
           ColorMode.RGB111, ColorMode.RGB222, ColorMode.RGB233, ColorMode.RGB323, ColorMode.RGB332,
           ColorMode.RGB565, ColorMode.BGR565, ColorMode.BGRX2222, ColorMode.RGBX2222, ColorMode.RGBX4444,
           ColorMode.PNG
           );

   private final Bitmap mBitmap;
   private boolean mFillImageHead;
   private final int mReserveHeadBytes;
   /* 实际像素起始下标： mReserveHeadBytes 之后可能会填充图片头信息 */
   private final int mPixelStartIdx;

   /**
    * fillImageHead adds 8 bytes after the reserved ones, so with reserveHeadBytes 4 and a header
    * the pixels start at index 12, and without a header at index 4.
    */
   public ImageConverter(Bitmap bitmap, boolean fillImageHead, int reserveHeadBytes) {
      mBitmap = bitmap;
      mFillImageHead = fillImageHead;
      mReserveHeadBytes = reserveHeadBytes;
      mPixelStartIdx = reserveHeadBytes + (fillImageHead ? 8 : 0);
   }

   /**
    * Delegates pixel encoding to IconColorUtils.encode and only adds the prefix afterward; when
    * mPixelStartIdx is 0 the encoder output is returned as is, which is consistent because a
    * header always makes the start index at least 8.
    */
   public byte[] convert(ColorMode colorMode, boolean circleCutout, boolean triangle, boolean removeTransparent, boolean isLittleEndian) {
      int Width = mBitmap.getWidth();
      int Height = mBitmap.getHeight();
      int[] pixels = new int[Width * Height];
      mBitmap.getPixels(pixels, 0, Width, 0, 0, Width, Height);

      byte[] imageYUV = IconColorUtils.encode(pixels, Width, Height, mBitmap.hasAlpha(), colorMode, circleCutout, triangle, removeTransparent, isLittleEndian);

      // The prefix is a fresh zeroed array, so the reserved bytes stay zero for the caller to
      // fill; the length field stores only the encoded length, not the prefix.
      if (mPixelStartIdx > 0) {    //来自消息头部预留字节
         byte[] convertVal = new byte[imageYUV.length + mPixelStartIdx];
         //填写图片宽高，小端序
         if (mFillImageHead) {
            Endian.Little.putUint16(convertVal, mReserveHeadBytes, Width);
            Endian.Little.putUint16(convertVal, mReserveHeadBytes + 2, Height);
            Endian.Little.putUint32(convertVal, mReserveHeadBytes + 4, imageYUV.length);
         }
         System.arraycopy(imageYUV, 0, convertVal, mPixelStartIdx, imageYUV.length);
         imageYUV = convertVal;
      }

      return imageYUV;
   }

   /**
    * Every buffer is allocated with byteIndex leading zero bytes, and the header is written over
    * those bytes at the end, once the final payload length is known.
    */
   public byte[] convert(ColorMode colorMode) {
      if (!allSupportColorMode.contains(colorMode)) {
         throw new InvalidParameterException("unsupported color mode：" + colorMode.getName());
      }

      int Width = mBitmap.getWidth();
      int Height = mBitmap.getHeight();

      int byteIndex = mPixelStartIdx;
      byte[] imageYUV = null;
      switch (colorMode) {
         case ARGB: {
            // Four bytes per pixel, the whole ARGB int written through Endian.Little; with
            // little-endian order the blue byte comes first and alpha last.
            imageYUV = new byte[Width * Height * 4 + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  Endian.Little.putUint32(imageYUV, byteIndex, argb);
                  byteIndex += 4;
               }
            }
            break;
         }
         case RGBA: {
            imageYUV = new byte[Width*Height * 4 + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Four bytes per pixel in R, G, B, A order, each the full 8-bit channel.
                  imageYUV[byteIndex++] = (byte) ((argb >> 16)&0xff);     //R
                  imageYUV[byteIndex++] = (byte) ((argb >> 8)&0xff);     //G
                  imageYUV[byteIndex++] = (byte) (argb&0xff);          // B
                  imageYUV[byteIndex++] = (byte) ((argb >> 24)&0xff);          // A
               }
            }
            break;
         }
         case BGR222: {
            imageYUV = new byte[Width*Height + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // One byte per pixel: top two bits of blue at bits 5-4, green at 3-2, red at
                  // 1-0, bits 7-6 zero; opaque pure red 0xFFFF0000 gives 0x03.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000c0)>>2|((argb >> 8)&0x000000c0)>>4|((argb >> 16)&0x000000c0)>>6));     //BGR 等比例
               }
            }
            break;
         }
         case BGR233: {
            imageYUV = new byte[Width*Height + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is BBGGGRRR: top two bits of blue, top three of green, top three of red.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000c0)|((argb >> 8)&0x000000e0)>>2|((argb >> 16)&0x000000ff)>>5));     //BGR 等比例
               }
            }
            break;
         }
         case BGR323: {
            imageYUV = new byte[Width*Height + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is BBBGGRRR: top three bits of blue, top two of green, top three of red.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000e0)|((argb >> 8)&0x000000c0)>>3|((argb >> 16)&0x000000e0)>>5));     //BGR 等比例
               }
            }
            break;
         }
         case BGR332: {
            imageYUV = new byte[Width*Height + byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is BBBGGGRR: top three bits of blue, top three of green, top two of red.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000e0)|((argb >> 8)&0x000000e0)>>3|((argb >> 16)&0x000000c0)>>6));     //BGR 等比例
               }
            }
            break;
         }
         case RGB111: {
            imageYUV = new byte[Width*Height+ byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Only the top bit of each channel survives, with red at bit 2, green at bit 1
                  // and blue at bit 0; white gives 0x07 and the upper bits stay zero.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000ff)>>7|((argb >> 8)&0x00000080)>>6|((argb >> 16)&0x00000080)>>5));     //RGB
               }
            }
            break;
         }
         case RGB222: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is 00RRGGBB from the top two bits of each channel.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000c0)>>6|((argb >> 8)&0x000000c0)>>4|((argb >> 16)&0x000000c0)>>2));     //RGB
               }
            }
            break;
         }
         case RGB233: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is RRGGGBBB: top two bits of red, top three of green, top three of blue.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000ff)>>5|((argb >> 8)&0x000000e0)>>2|((argb >> 16)&0x000000c0)));     //RGB
               }
            }
            break;
         }
         case RGB323: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is RRRGGBBB: top three bits of red, top two of green, top three of blue.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000e0)>>5|((argb >> 8)&0x000000c0)>>3|((argb >> 16)&0x000000e0)));     //RGB
               }
            }
            break;
         }
         case RGB332: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is RRRGGGBB: top three bits of red, top three of green, top two of blue.
                  imageYUV[byteIndex++] = (byte) (((argb&0x000000c0)>>6|((argb >> 8)&0x000000e0)>>3|((argb >> 16)&0x000000e0)));     //RGB
               }
            }                        break;
         }
         case RGB565: {
            // Raw size is two bytes per pixel plus the prefix; the run-length stream is compared
            // against this same total, since both begin with byteIndex zero bytes.
            final int rawDateLen = Width * Height * 2 + byteIndex;
            imageYUV = new byte[rawDateLen];
            // Only an initial capacity; the stream grows as needed, and in the worst case of
            // all-different neighbours it costs three bytes per pixel against two raw.
            final int rleCacheLen = rawDateLen * 8 / 5;
            final ByteArrayOutputStream rleBaos = new ByteArrayOutputStream(rleCacheLen);
            try {
               // Writes the zero prefix so the header offsets line up in the run-length output
               // too; the catch only satisfies the checked exception declared by write(byte[]).
               rleBaos.write(new byte[byteIndex]);
            } catch (Exception e) {
            }

            int averageCount = 0;
            // -1 marks that no run has started; a packed 565 value lies in 0..0xFFFF, so it never
            // equals the sentinel.
            int rle565 = -1;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  int argb = mBitmap.getPixel(xx, yy);
                  // Top five bits of red go to bits 15-11, top six of green to bits 10-5, top five
                  // of blue to bits 4-0; opaque red gives 0xF800, stored high byte first.
                  int rgb565 = (((argb >> 8) & 0x0000f800 | (argb >> 5) & 0x000007e0 | (argb >> 3) & 0x0000001f));                    //565
                  Endian.Big.putUint16(imageYUV, byteIndex, rgb565);
                  byteIndex += 2;

                  if (ShouldRLE) {
                     if (rle565 == -1) {
                        rle565 = rgb565;
                        averageCount = 1;
                     } else {
                        if (rgb565 == rle565) {
                           averageCount++;

                           // A run is flushed as soon as it reaches 255 so the count fits one
                           // byte; the count then restarts at 0 while rle565 keeps the value, so
                           // the next equal pixel begins a new run of 1. A run of 300 equal pixels
                           // becomes 255 then 45.
                           if (averageCount == 255) {
                              rleBaos.write(averageCount);
                              // Each run is three bytes: count, high byte, low byte; write(int)
                              // keeps only the low 8 bits, so the shift selects the high byte.
                              rleBaos.write(rle565 >> 8);
                              rleBaos.write(rle565);

                              averageCount = 0;
                           }

                        } else {
                           // The count is 0 only right after a 255 flush, and that finished run
                           // was already written.
                           if (averageCount > 0) {
                              rleBaos.write(averageCount);
                              rleBaos.write(rle565 >> 8);
                              rleBaos.write(rle565);
                           }

                           rle565 = rgb565;
                           averageCount = 1;
                        }
                     }
                  }
               }
            }

            if (ShouldRLE) {
               // Flushes the last run, which the loop never writes because no differing pixel
               // follows it.
               if (averageCount > 0) {
                  rleBaos.write(averageCount);
                  rleBaos.write(rle565 >> 8);
                  rleBaos.write(rle565);
               }

               // The stream replaces the raw pixels only when strictly shorter; a 10x10
               // single-colour image gives 3 bytes against 200, plus the prefix on both sides.
               // With no pixels both sizes equal the prefix, so the raw buffer is kept.
               if (rleBaos.size() < rawDateLen) {
                  imageYUV = rleBaos.toByteArray();
               }
            }

            break;
         }
         case BGR565: {
            final int rawDateLen = Width * Height * 2 + byteIndex;
            imageYUV = new byte[rawDateLen];
            final int rleCacheLen = rawDateLen * 8 / 5;
            final ByteArrayOutputStream rleBaos = new ByteArrayOutputStream(rleCacheLen);
            try {
               rleBaos.write(new byte[byteIndex]);
            } catch (Exception e) {
            }

            int averageCount = 0;
            int rle565 = -1;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  int argb = mBitmap.getPixel(xx, yy);
                  // Same packing as RGB565 with channels swapped: top five bits of blue at 15-11,
                  // green at 10-5, red at 4-0; the run-length steps below match RGB565.
                  int bgr565 = (((argb & 0x000000f8) << 8 | ((argb >> 8) & 0x000000fc) << 3 | ((argb >> 16) & 0x000000f8) >> 3));                    //565
                  Endian.Big.putUint16(imageYUV, byteIndex, bgr565);
                  byteIndex += 2;

                  if (ShouldRLE) {
                     if (rle565 == -1) {
                        rle565 = bgr565;
                        averageCount = 1;
                     } else {
                        if (bgr565 == rle565) {
                           averageCount++;

                           if (averageCount == 255) {
                              rleBaos.write(averageCount);
                              rleBaos.write(rle565 >> 8);
                              rleBaos.write(rle565);

                              averageCount = 0;
                           }

                        } else {
                           if (averageCount > 0) {
                              rleBaos.write(averageCount);
                              rleBaos.write(rle565 >> 8);
                              rleBaos.write(rle565);
                           }

                           rle565 = bgr565;
                           averageCount = 1;
                        }
                     }
                  }
               }
            }

            if (ShouldRLE) {
               if (averageCount > 0) {
                  rleBaos.write(averageCount);
                  rleBaos.write(rle565 >> 8);
                  rleBaos.write(rle565);
               }

               if (rleBaos.size() < rawDateLen) {
                  imageYUV = rleBaos.toByteArray();
               }
            }

            break;
         }
         case BGRX2222: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is BBGGRR00: top two bits of blue, green and red, low two bits zero.
                  imageYUV[byteIndex++] = (byte) ((argb&0x000000c0)|((argb >> 8)&0x000000c0)>>2|((argb >> 16)&0x000000c0)>>4);     //BGR
               }
            }
            break;
         }
         case RGBX2222: {
            imageYUV = new byte[Width*Height+byteIndex];
            int argb = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Byte is RRGGBB00: top two bits of red, green and blue, low two bits zero.
                  imageYUV[byteIndex++] = (byte) ((argb&0x000000c0)>>4|((argb >> 8)&0x000000c0)>>2|((argb >> 16)&0x000000c0));
               }
            }
            break;
         }
         case RGBX4444: {
            // Packs two pixels into three bytes of 4-bit red, green and blue nibbles; the stream
            // grows as written, so no size is computed up front.
            ByteArrayOutputStream rleBaos = new ByteArrayOutputStream();
            try {
               rleBaos.write(new byte[byteIndex]);
            } catch (Exception e) {
            }

            int argb = 0;
            boolean Flag = false;
            byte write = 0;
            for (int yy = 0; yy < Height; yy++) {
               for (int xx = 0; xx < Width; xx++) {
                  argb = mBitmap.getPixel(xx, yy);
                  // Flag set means the previous pixel's blue nibble is waiting; it becomes the
                  // high nibble of the next byte with this pixel's red in the low nibble, then a
                  // byte of green and blue nibbles follows.
                  if (Flag) {
                     rleBaos.write((byte) (((write & 0x000000f0) | ((argb >> 16) & 0x000000f0) >> 4)) & 0xff);
                     rleBaos.write((byte) ((((argb >> 8) & 0x000000f0) | ((argb >> 4) & 0x0000000f))) & 0xff);
                     Flag = false;
                     continue;
                  } else {
                     // First pixel of a pair: red nibble high, green nibble low, with its blue
                     // nibble held back for the next pixel.
                     rleBaos.write((byte) (((argb >> 16) & 0x000000f0) | ((argb >> 8) & 0x000000f0) >> 4) & 0xff);
                     write = (byte) (argb&0x000000f0);               //暂存
                     Flag = true;
                  }
               }

               // Rows never share a pair: on an odd width the last pixel's blue nibble is flushed
               // with a zero low nibble and one zero byte follows, so a row of width 3 takes 6
               // bytes, the same as width 4. An even row takes Width/2*3 bytes.
               if (Flag) {     //行末补0
                  rleBaos.write(write&0x000000f0);
                  Flag = false;
               }

               if (Width % 2 == 1) { //奇数矩阵补1个字节
                  rleBaos.write(0);
               }
            }

            imageYUV = rleBaos.toByteArray();
            break;
         }
         case PNG:
            try {
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               try { //前面填充字节
                  bos.write(new byte[byteIndex]);
               }catch (Exception e){}

               int[] imga = new int[Width * Height];
               mBitmap.getPixels(imga, 0, Width, 0, 0, Width, Height);
               // The quantizer result is read here as a 4-byte little-endian entry count n, then n
               // entries of four bytes, then one palette index per pixel in row order.
               imageYUV = ApiUrl.pngquant(imga, Width, Height, mBitmap.hasAlpha());

               // 8-bit indexed image with no alpha channel and no grayscale, so each scanline
               // value is a palette index.
               ImageInfo imi = new ImageInfo(Width, Height, 8, false, false, true);

               PngWriter pngr = new PngWriter(bos, imi);

               PngChunkGAMA gamaChunk = new PngChunkGAMA(imi);
               gamaChunk.setGamma(0.45455);

               pngr.getMetadata().queueChunk(gamaChunk);

               // palette: 4-byte entry count, then 4 bytes (R, G, B, A) per entry
               PngChunkPLTE pal = new PngChunkPLTE(imi);
               int k = 0;
               int n = (imageYUV[k++]&0xff) | ((imageYUV[k++]&0xff)<<8) | ((imageYUV[k++]&0xff)<<16) | ((imageYUV[k++]&0xff)<<24);
               pal.setNentries(n);
               for (int i=0; i<n; i++) {
                  pal.setEntry(i, imageYUV[k++]&0xff, imageYUV[k++]&0xff, imageYUV[k++]&0xff);
                  k++;
               }
               pngr.getMetadata().queueChunk(pal);

               // Transparency goes in a tRNS chunk of per-entry alpha, taken from the fourth byte
               // of each palette entry: k starts after the count and skips R, G and B each time.
               if (mBitmap.hasAlpha()) {
                  PngChunkTRNS trns = new PngChunkTRNS(imi);
                  int[] palAlpha = new int[n];
                  k = 4;
                  for (int i = 0; i < n; i++) {
                     k += 3;
                     palAlpha[i] = imageYUV[k++]&0xff;
                  }
                  trns.setPalletteAlpha(palAlpha);

                  pngr.getMetadata().queueChunk(trns);
               }

               ImageLineInt il = new ImageLineInt(imi); // this can be reused for all rows, if not interlaced
               pngr.setFilterType(FilterType.FILTER_NONE);
               // Pixel indices start right after the palette; each row copies Width bytes and k
               // advances by the same amount.
               k = 4 + n*4;
               for (int row = 0; row < imi.rows; row++) {

                  for (int col = 0; col < imi.cols; col++) {
                     il.getScanline()[col] = imageYUV[k + col]&0xff;
                  }

                  pngr.writeRow(il, row);
                  k += imi.cols;
               }

               pngr.end();
               imageYUV = bos.toByteArray();

            }catch (Throwable e) {
               // Any throwable, including an index past the end of a short quantizer result, falls
               // back to the platform PNG encoder with a fresh stream and the same zero prefix, so
               // the first stream's partial output is dropped.
               Log.w("ImageConverter", "convert to png: " + Utils.getThrowableMessage(e));
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               try { //前面填充字节
                  bos.write(new byte[byteIndex]);
               }catch (Exception e1){}

               mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
               imageYUV = bos.toByteArray();
            }
            break;
         // Reached only if a mode is added to allSupportColorMode without a matching case here.
         default:
            throw new RuntimeException("unsupported color mode：" + colorMode.getName());
      }

      if (imageYUV == null) {
         throw new RuntimeException("convert color mode " + colorMode.getName() + " failure");
      }

      //填写图片宽高，小端序
      if (mFillImageHead) {
         // The length field is the size after the 8-byte header, so for a run-length result it
         // records the compressed size, not Width*Height*2.
         Endian.Little.putUint16(imageYUV, mReserveHeadBytes, Width);
         Endian.Little.putUint16(imageYUV, mReserveHeadBytes + 2, Height);
         Endian.Little.putUint32(imageYUV, mReserveHeadBytes + 4, imageYUV.length - mReserveHeadBytes - 8);
      }

      return imageYUV;

   }

}
