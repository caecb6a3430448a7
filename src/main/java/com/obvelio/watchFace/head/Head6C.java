/*
 * Header layout for one format variant. The constructor sets its Magic constant. It holds the LCD
 * size, the static and dynamic item counts, and the offsets of the background, preview, static and
 * dynamic item tables. It also reports a per-item length that subclasses can override.
 */
package com.obvelio.watchFace.head;

import com.obvelio.watchFace.ColorMode;
import com.obvelio.watchFace.Magic;

public class Head6C extends Head {
    /**
     * 0x40 is 64.
     */
    public static final int LEN_HEAD    = 0x40;
    /**
     * Each flag is a separate bit, so flags can combine them with OR, e.g. 0x01 | 0x08 = 0x09.
     */
    public static final int FLAG_SUPPORT_MULTI_LANGUAGE         = 0x01;
    public static final int FLAG_FORCE_REFRESH                  = 0x02;
    public static final int FLAG_DISALLOW_SWITCH_BACKGROUND     = 0x04;
    public static final int FLAG__IS_SQUARE_SCREEN              = 0x08;

    public Head6C() {
        super();
        magic = Magic.E3FCFA6C;
    }

    public int version;                 // P
    public int id;                      // P
    public ColorMode colorMode;         // P 颜色模式

    public int lcdWidth;                // P
    public int lcdHeight;               // P

    public int flags;                   // P 适用范围，刷新模式等
    public int staticItemCount;         // P
    public int dynamicItemCount;        // P

    /**
     * Static, so every header shares one 18-byte array, and writing into it changes it for all
     * instances.
     */
    public final static byte[] reserved = new byte[18];// P

    public int backgroundItemOffset;    // P
    public int previewItemOffset;       // P
    public int staticItemOffset;        // P
    public int dynamicItemOffset;       // P

    public int getWidth() {
        return lcdWidth;
    }

    public int getHeight() {
        return lcdHeight;
    }

    /**
     * Fixed at 0x40 (64) here; Head6D overrides it with 0x80, while Head6F inherits this value.
     */
    public int getItemLength() {
        return 0x40;
    }
}
