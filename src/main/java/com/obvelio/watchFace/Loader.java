/*
 * Parses a watch-face binary, given as a file or a byte array, into a WatchFace holding a preview
 * item, a background item and arrays of static and dynamic items, each with its param and decoded
 * icon bitmaps. load checks the 14-byte header and CRC and picks a head class from the magic,
 * fillHead reads the head fields, and loadItems walks the item tables through loadItem,
 * loadItemParam, loadIcons, loadIcon and fillIcon in that order. Multi-byte values are
 * little-endian. With strict set, version and count problems throw InvalidFormatException;
 * otherwise they are printed to System.err and parsing continues.
 */
package com.obvelio.watchFace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obvelio.watchFace.exception.InvalidFormatException;
import com.obvelio.watchFace.exception.UnsupportedException;
import com.obvelio.watchFace.head.Head6C;
import com.obvelio.watchFace.head.Head6D;
import com.obvelio.watchFace.head.Head6F;
import com.obvelio.watchFace.item.Icon;
import com.obvelio.watchFace.item.Item;
import com.obvelio.watchFace.item.Point;
import com.obvelio.watchFace.item.Rect;
import com.obvelio.watchFace.item.Style;
import com.obvelio.watchFace.item.Type;
import com.obvelio.watchFace.item.TypeStyleCombination;
import com.obvelio.watchFace.item.param.Param;
import com.obvelio.watchFace.item.param.ParamFixPosAnalogClockPacked8Icon;
import com.obvelio.watchFace.item.param.ParamFixPosNumStr;
import com.valbelia.bluetooth.utils.Crc32;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Holds only static methods; both entry points end in load(byte[], boolean), and the private
 * helpers take the byte array plus the head so every offset is checked against the full array.
 */
@SuppressWarnings("WeakerAccess")
class Loader {
    /**
     * Log tag for the warning loadItemParam emits on irregular type/style combinations.
     */
    private static final String TAG = Loader.class.getSimpleName();

    /**
     * Reads the whole file into memory and parses it with the byte-array overload; read errors
     * surface as IOException before any parsing starts.
     */
    public static WatchFace load(File f, boolean strict) throws IOException, InvalidFormatException, UnsupportedException {
        return load(readFile(f), strict);
    }

    /**
     * Sizes the buffer from f.length() and fills it with a single read call; try-with-resources
     * closes the stream even if the read throws.
     */
    private static byte[] readFile(File f) throws IOException {
        int size = (int)f.length();
        byte[] bytes = new byte[size];
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
            buf.read(bytes, 0, bytes.length);
        }
        return bytes;
    }

    /**
     * The 14-byte header is crc (4 bytes), magic (4), file_size (4) and head_size (2); the checks
     * run in the order size, CRC, magic, head, so a truncated array is rejected before any CRC is
     * computed.
     */
    public static WatchFace load(byte[] bytes, boolean strict) throws InvalidFormatException, UnsupportedException {
        if (bytes.length < 14) {
            throw new InvalidFormatException("Face size too short (" + bytes.length + " < 14)");
        }

        int off = 0;
        // off is pre-incremented inside each expression, and Java evaluates the operands left to
        // right, which keeps the bytes in little-endian order; after these four lines off is 13,
        // the last header byte.
        int head_crc = (bytes[off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        int magic = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        int file_size = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        int head_size = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        // file_size is a signed int, so a stored value with its top bit set is negative and fails
        // here too.
        if (file_size < 14) {
            throw new InvalidFormatException("Face size invalid (" + file_size + " < 14)");
        }
        // A longer array passes; its bytes past file_size are left out of the CRC.
        if (bytes.length < file_size) {
            throw new InvalidFormatException("Face size invalid (" + bytes.length + " < " + file_size + ")");
        }
        // The CRC starts at offset 4 because the first four bytes hold the stored CRC itself; for
        // file_size 1000 it covers 996 bytes, offsets 4 to 999.
        int crc = new Crc32(bytes, 4, file_size - 4).getCrc();
        if (head_crc != crc) {
            throw new InvalidFormatException("Face crc check failed (read=" + head_crc + " != calc=" + crc + ")");
        }

        Magic _magic;
        try {
            // The int is autoboxed to Integer; a value that matches no constant throws
            // IllegalArgumentException, which becomes a format error here.
            _magic = Magic.from(magic);
        } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Invalid magic", e);
        }
        Head6C head;
        // Head6D and Head6F are assigned to a Head6C variable, so both extend it; E3FCFA6E, a
        // valid Magic constant, reaches default and is reported as unsupported rather than
        // invalid.
        switch (_magic) {
            case E3FCFA6C:
                head = new Head6C();
                break;
            case E3FCFA6D:
                head = new Head6D();
                break;
            case E3FCFA6F:
                head = new Head6F();
                break;
            default:
                throw new UnsupportedException("Unsupported this face format (" + _magic + ")");
        }
        // These fields are set before fillHead runs, because fillHead's PNG message and loadItem's
        // version checks both read head.magic.
        head.crc = head_crc;
        head.magic = _magic;
        head.fileLength = file_size;
        head.headLength = head_size;

        fillHead(head, bytes, strict);

        // The face is created before its items so that loadItems can fill its public fields
        // directly.
        WatchFace face = new WatchFace(head);
        loadItems(face, head, bytes, strict);

        return face;
    }

    /**
     * Reads the 32 bytes at offsets 14 to 45: version, the four item-table offsets, both item
     * counts, LCD width and height, id, flags and color mode, at fixed positions that do not
     * depend on head_size.
     */
    private static void fillHead(Head6C head, byte[] bytes, boolean strict) throws InvalidFormatException {
        // head fields follow the 14-byte file header
        int off = 14;
        // This single range check covers every read below, which index by ++off without further
        // checks.
        checkRange(bytes, off, 32);
        head.version = (bytes[off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        head.previewItemOffset = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        head.backgroundItemOffset = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        head.staticItemOffset = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        head.dynamicItemOffset = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        head.staticItemCount = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        head.dynamicItemCount = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        head.lcdWidth = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        head.lcdHeight = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        head.id = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8) | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        head.flags = (bytes[++off] & 0xFF);
        ColorMode cm;
        try {
            // An unknown color mode value throws IllegalArgumentException and is fatal even in
            // lenient mode.
            cm = ColorMode.from((bytes[++off] & 0xFF));
        } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Invalid colorMode", e);
        }
        // PNG needs version 3 or above; in lenient mode the problem is printed and the color mode
        // is still stored.
        if (cm == ColorMode.PNG
                && head.version < 3) {
            InvalidFormatException e = new InvalidFormatException("Invalid version(" + head.version + ") for PNG colorMode (" + head.magic + ")");
            if (strict) {
                throw e;
            } else {
                e.printStackTrace(System.err);
            }
        }
        head.colorMode = cm;
    }

    /**
     * The preview and background are single items at their own offsets, each parsed with the same
     * item length as the table entries.
     */
    private static void loadItems(WatchFace face, Head6C head, byte[] bytes, boolean strict) throws InvalidFormatException {
        face.preview = loadItem(head, bytes, head.previewItemOffset, head.getItemLength(), strict);
        face.background = loadItem(head, bytes, head.backgroundItemOffset, head.getItemLength(), strict);
        // Counts are unsigned 16-bit values, 0 to 65535; zero gets an empty array instead of
        // leaving the field null.
        if (head.staticItemCount > 0) {
            face.staticItems = loadItemArray(head, bytes, head.staticItemOffset, head.staticItemCount, head.getItemLength(), strict);
        } else {
            face.staticItems = new Item[0];
        }
        if (head.dynamicItemCount > 0) {
            face.dynamicItems = loadItemArray(head, bytes, head.dynamicItemOffset, head.dynamicItemCount, head.getItemLength(), strict);
        } else {
            face.dynamicItems = new Item[0];
        }
    }

    /**
     * Items in a table are contiguous with a stride of itemLength; for off 100 and itemLength 40,
     * the third item (i = 2) starts at 180. The first item that throws aborts the whole array.
     */
    private static Item[] loadItemArray(Head6C head, byte[] bytes, int off, int count, int itemLength, boolean strict) throws InvalidFormatException {
        Item[] a = new Item[count];
        for (int i = 0; i < count; ++i) {
            a[i] = loadItem(head, bytes, i * itemLength + off, itemLength, strict);
        }
        return a;
    }

    /**
     * Parses one item of len bytes at off: 36 bytes of fixed fields, then len - 36 bytes handed to
     * the param class, then the icons that resOffset points to elsewhere in the array. off is
     * advanced as fields are read.
     */
    private static Item loadItem(Head6C head, byte[] bytes, int off, int len, boolean strict) throws InvalidFormatException {
        if (len < 36) {
            throw new InvalidFormatException("Invalid item length (" + len + " < 36)");
        }
        // Checking the whole item up front lets the field reads below go unchecked.
        checkRange(bytes, off, len);
        Item item = new Item();
        try {
            // Unknown type or style codes throw IllegalArgumentException; both are fatal
            // regardless of strict.
            item.type = Type.from((bytes[off] & 0xFF) | ((bytes[++off] & 0xFF) << 8));
        } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Invalid Item Type", e);
        }
        try {
            item.style = Style.from((bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8));
        } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Invalid Item Style", e);
        }
        {
            int x = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
            int y = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
            item.pos = new Point(x, y);
        }
        {
            int width = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
            int height = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
            item.rect = new Rect(width, height);
        }
        // resOffset is an absolute offset into the whole array; loadIcons starts reading icons
        // there.
        item.resOffset = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8)
                | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        item.transparentColor = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8)
                | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        // The transparent color is converted once with the head's color mode so loadIcon can pass
        // the ARGB value to every icon's decode.
        item.transparentColorArgb = IconColorUtils.decode(item.transparentColor,  head.colorMode);
        item.perResLength = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8)
                | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        item.resCount = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        item.language = (bytes[++off] & 0xFF);
        item.flags = (bytes[++off] & 0xFF);
        // Flag bits 0b10, 0b100 and 0b1000 each need a minimum version, but only E3FCFA6D heads
        // are checked; other magics accept them at any version, and bit 0b1 has no version check.
        if ((item.flags & 0b10) != 0) {
            if (head.magic == Magic.E3FCFA6D
                    && head.version < 4) {
                InvalidFormatException e = new InvalidFormatException("Invalid version(" + head.version + ") for vertically arranged (" + head.magic + " " + item.type + " " + item.style + ")");
                if (strict) {
                    throw e;
                } else {
                    e.printStackTrace(System.err);
                }
            }
        }
        if ((item.flags & 0b100) != 0) {
            if (head.magic == Magic.E3FCFA6D
                    && head.version < 4) {
                InvalidFormatException e = new InvalidFormatException("Invalid version(" + head.version + ") for multi icon packed place store (" + head.magic + " " + item.type + " " + item.style + ")");
                if (strict) {
                    throw e;
                } else {
                    e.printStackTrace(System.err);
                }
            }
        }
        if ((item.flags & 0b1000) != 0) {
            if (head.magic == Magic.E3FCFA6D
                    && head.version < 6) {
                InvalidFormatException e = new InvalidFormatException("Invalid version(" + head.version + ") for icon 4 byte reverse (" + head.magic + " " + item.type + " " + item.style + ")");
                if (strict) {
                    throw e;
                } else {
                    e.printStackTrace(System.err);
                }
            }
        }
        // the item's fixed fields take 36 bytes; off now points at byte 27 of them
        int rest_length = len - 36;
        byte[] rest = new byte[rest_length];
        // off + 9 is the item start plus 36, so with len 40 rest gets the last 4 bytes and with
        // len 36 it is empty.
        System.arraycopy(bytes, off + 9, rest, 0, rest_length);
        // The param must be built before the icons, because loadIcons casts item.param for the
        // PACKED_8 style to compare icon sizes.
        item.param = loadItemParam(head, item, rest, strict);
        item.icons = loadIcons(head, item, bytes);

        // resCount must be divisible by some value from 10 to 15 with a quotient of 1 or
        // stringLength. For resCount 60 and stringLength 5: 10 gives 6, 11 does not divide, 12
        // gives 5 and passes; resCount 12 with stringLength 3 passes at 12 with quotient 1.
        if (item.param instanceof ParamFixPosNumStr) {
            ParamFixPosNumStr positions = (ParamFixPosNumStr) item.param;
            boolean valid = false;
            for (int muri : new int[] { 10, 11, 12, 13, 14, 15 }) {
                if (item.resCount % muri == 0) {
                    int multi = item.resCount / muri;
                    if (multi == positions.stringLength
                            || multi == 1) {
                        valid = true;
                        break;
                    }
                }
            }
            if (valid == false) {
                InvalidFormatException e = new InvalidFormatException("Invalid param.stringLength (" + positions.stringLength + ") or icon resource (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                if (strict) {
                    throw e;
                } else {
                    e.printStackTrace(System.err);
                }
            }
        }

        // Only the three DYNAMIC_POINT_CLOCK types are checked, and only for the five styles
        // listed; other types and styles skip the count check. The icons are already loaded, so
        // lenient mode keeps the item with whatever count it has.
        switch (item.type) {
            case DYNAMIC_POINT_CLOCK_H:
            case DYNAMIC_POINT_CLOCK_M:
            case DYNAMIC_POINT_CLOCK_S:
                // Accepted counts: 60, 16 or 1 for OUTER_ICON and ANALOG_CLOCK_ICON, 1 for the
                // single style, exactly 16 or 8 for the packed styles, and 16 or 60 for
                // FIX_POS_ANALOG_CLOCK_ICON.
                switch (item.style) {
                    case OUTER_ICON:
                    case ANALOG_CLOCK_ICON: {
                        if (item.resCount != 60
                                && item.resCount != 16
                                && item.resCount != 1) {
                            InvalidFormatException e = new InvalidFormatException("Invalid point clock pointer icon count (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                            if (strict) {
                                throw e;
                            } else {
                                e.printStackTrace(System.err);
                            }
                        }
                    } break;

                    case SINGLE_ANALOG_CLOCK_ICON: {
                        if (item.resCount != 1) {
                            InvalidFormatException e = new InvalidFormatException("Invalid point clock pointer icon count (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                            if (strict) {
                                throw e;
                            } else {
                                e.printStackTrace(System.err);
                            }
                        }
                    } break;

                    case FIX_POS_ANALOG_CLOCK_PACKED_16_ICON: {

                        if (item.resCount != 16) {
                            InvalidFormatException e = new InvalidFormatException("Invalid point clock pointer icon count (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                            if (strict) {
                                throw e;
                            } else {
                                e.printStackTrace(System.err);
                            }
                        }
                    } break;

                    case FIX_POS_ANALOG_CLOCK_PACKED_8_ICON: {

                        if (item.resCount != 8) {
                            InvalidFormatException e = new InvalidFormatException("Invalid point clock pointer icon count (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                            if (strict) {
                                throw e;
                            } else {
                                e.printStackTrace(System.err);
                            }
                        }
                    } break;

                    case FIX_POS_ANALOG_CLOCK_ICON: {
                        if (item.resCount != 16
                                && item.resCount != 60) {
                            InvalidFormatException e = new InvalidFormatException("Invalid point clock pointer icon count (" + item.resCount + ") for " + head.magic + " " + item.type + " " + item.style);
                            if (strict) {
                                throw e;
                            } else {
                                e.printStackTrace(System.err);
                            }
                        }
                    } break;
                }
                break;
        }
        return item;
    }

    /**
     * Looks up the param class for the magic, type and style. An unknown combination is fatal, a
     * version below firstPresentVersion follows strict, and an irregular combination only logs a
     * warning in either mode.
     */
    private static Param loadItemParam(Head6C head, Item item, byte[] b, boolean strict) throws InvalidFormatException {
        TypeStyleCombination ts = TypeStyleCombination.get(head.magic, item.type, item.style);
        if (ts == null) {
            throw new InvalidFormatException("Invalid " + item.type + " " + item.style + " combination for " + head.magic);
        }
        if (head.version < ts.firstPresentVersion) {
            InvalidFormatException e = new InvalidFormatException("Invalid version(" + head.version + ") for " + head.magic  + " " + item.type + " " + item.style + " combination");
            if (strict) {
                throw e;
            } else {
                e.printStackTrace(System.err);
            }
        }
        if (ts.regular == false) {
            Log.w(TAG, "Invalid " + item.type + " " + item.style + " combination for " + head.magic);
        }
        Param param;
        try {
            // The param class needs a public constructor taking byte[]; the Object cast passes the
            // array as that single argument. Catching Throwable also wraps failures thrown inside
            // the constructor.
            param = ts.paramClass.getConstructor(byte[].class).newInstance((Object)b);
        }
        catch (Throwable e) {
            throw new InvalidFormatException("Invalid " + item.type + " " + item.style + " Param class " + ts.paramClass.getSimpleName() + " for " + head.magic, e);
        }
        return param;
    }

    /**
     * Returns resCount icons, an empty array for zero, using one of two layouts chosen by flag
     * 0b100.
     */
    private static Icon[] loadIcons(Head6C head, Item item, byte[] bytes) throws InvalidFormatException {
        int count = item.resCount;
        Icon[] ret = new Icon[count];
        // In the packed layout icons sit back to back from resOffset, each an 8-byte header plus
        // its payload; a first icon of length 200 at offset 500 puts the next one at 708.
        if ((item.flags & 0b100) != 0) {
            int next = item.resOffset;
            for (int i = 0; i < count; ++i) {
                checkIconRange(bytes, next);
                Icon icon = loadIcon(head, item, bytes, next);
                ret[i] = icon;
                next += icon.length + 8;
                // For PACKED_8 the param lists each icon's total size including its 8-byte header;
                // a missing entry or a mismatch throws even in lenient mode.
                if (item.style == Style.FIX_POS_ANALOG_CLOCK_PACKED_8_ICON) {
                    ParamFixPosAnalogClockPacked8Icon param = (ParamFixPosAnalogClockPacked8Icon)item.param;
                    if (i >= param.iconResSizeArr.length) {
                        throw new InvalidFormatException("Invalid icon resource count (" + count + ") for " + head.magic + " " + item.type + " " + item.style);
                    }
                    if (icon.length + 8 != param.iconResSizeArr[i]) {
                        throw new InvalidFormatException("Invalid param icon resource size (" + icon.length + " != " + param.iconResSizeArr[i] + ") for " + head.magic + " " + item.type + " " + item.style);
                    }
                }
            }
        } else {
            // In the fixed-stride layout icon i starts at resOffset + perResLength * i, computed
            // in long so the product cannot wrap; for resOffset 1000 and perResLength 2056, icon 3
            // is at 7168.
            for (int i = 0; i < count; ++i) {
                long iconOff = item.resOffset + (long) item.perResLength * i;
                // An offset outside int range cannot index the array, so it is rejected before the
                // cast.
                if (iconOff < 0 || iconOff > Integer.MAX_VALUE) {
                    throw new InvalidFormatException("Invalid icon resource offset (" + iconOff + ") for " + head.magic + " " + item.type + " " + item.style);
                }
                checkIconRange(bytes, (int) iconOff);
                ret[i] = loadIcon(head, item, bytes, (int) iconOff);
            }
        }
        return ret;
    }

    /**
     * Validates an icon before loadIcon, which reads without checks: first the 8-byte header, then
     * the payload length stored at off + 4. A length with its top bit set is negative and
     * rejected; off + 8L is long, so an offset near Integer.MAX_VALUE cannot wrap.
     */
    private static void checkIconRange(byte[] bytes, int off) throws InvalidFormatException {
        checkRange(bytes, off, 8);
        int length = (bytes[off + 4] & 0xFF) | ((bytes[off + 5] & 0xFF) << 8)
                | ((bytes[off + 6] & 0xFF) << 16) | ((bytes[off + 7] & 0xFF) << 24);
        checkRange(bytes, off + 8L, length);
    }

    /**
     * Works in long so off + len cannot overflow; a zero-length range ending exactly at
     * bytes.length passes.
     */
    private static void checkRange(byte[] bytes, long off, long len) throws InvalidFormatException {
        if (off < 0 || len < 0 || off + len > bytes.length) {
            throw new InvalidFormatException("Data out of range (offset=" + off + ", length=" + len + ", size=" + bytes.length + ")");
        }
    }

    /**
     * The header is width (2 bytes), height (2) and payload length (4), followed by the payload,
     * which is copied out. For non-PNG modes the payload is decoded to ARGB pixels; transparency
     * from flag 0b1 is never applied to preview or background items, while flags 0b10 and 0b1000
     * are passed through unchanged.
     */
    private static Icon loadIcon(Head6C head, Item item, byte[] bytes, int off) {
        Icon icon = new Icon();
        icon.w = (bytes[off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        icon.h = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8);
        icon.length = (bytes[++off] & 0xFF) | ((bytes[++off] & 0xFF) << 8)
                | ((bytes[++off] & 0xFF) << 16) | (((bytes[++off] & 0xFF)) << 24);
        icon.res = new byte[icon.length];
        // ++off steps past the last length byte to the payload at icon start + 8.
        System.arraycopy(bytes, ++off, icon.res, 0, icon.length);
        if (head.colorMode != ColorMode.PNG) {
            icon.pixelsArgb = IconColorUtils.decode(
                    icon.res, icon.w, icon.h,
                    head.colorMode,
                    (item.flags & 0b1) != 0
                            && item.type != Type.STATIC_PREVIEW
                            && item.type != Type.STATIC_BACKGROUND,
                    item.transparentColorArgb,
                    (item.flags & 0b10) != 0,
                    (item.flags & 0b1000) != 0
            );

        }
        // fillIcon reads pixelsArgb, so it must run after decoding.
        fillIcon(head, item, icon);

        return icon;
    }

    /**
     * PNG payloads are decoded straight from res by BitmapFactory; other modes wrap the decoded
     * pixels, read row by row as w by h colors, in an ARGB_8888 bitmap.
     */
    private static void fillIcon(Head6C h, Item i, Icon ic) {
        if (h.colorMode == ColorMode.PNG) {
            ic.image = BitmapFactory.decodeByteArray(ic.res, 0, ic.res.length);
        } else {
            ic.image = Bitmap.createBitmap(ic.pixelsArgb, ic.w, ic.h, Bitmap.Config.ARGB_8888);
        }
    }
}
