package com.obvelio.watchFace.head;

import com.obvelio.watchFace.Magic;

/**
 * Common header shared by all resource file formats; the subclass is chosen by magic.
 */
public abstract class Head {
    /**
     * Size in bytes of the fields common to every header format.
     */
    public static final int LEN_COMMON  = 14;
    public Magic magic;
    public int headLength;  // HeadLength 头长度
    public int fileLength;  // resource 文件总长度
    public int crc;         // CRC

    /**
     * @return 表盘宽度
     */
    public abstract int getWidth();
    /**
     * @return 表盘高度
     */
    public abstract int getHeight();
}
