/*
 * Describes one watch-face element: its type and style, placement, resource offset, size and
 * count, decoded parameters and icons, plus flags and a transparent color.
 */
package com.obvelio.watchFace.item;

import com.obvelio.watchFace.item.param.Param;

public class Item {
    /**
     * 使用透明色
     */
    public static final int FLAG_USE_TRANSPARENT_COLOR = 0x1;
    /**
     * 状态图标纵向排列
     */
    public static final int FLAG_ARRANGED_VERTICALLY = 0x2;
    /**
     * 图片的纹理数据量，按照8字节对齐方式存放
     */
    public static final int FLAG_MULTI_ICON_PACKED_PLACE = 0x4;
    /**
     * 图片纹理由资源文件中的4字节倒序转为8字节纹理数据
     */
    public static final int FLAG_ICON_DATA_4BYTE_REVERSE = 0x8;

    public Type type;                   // P
    public Style style;                 // P
    /**
     * 控件的位置
     */
    public Rect rect;                   // P
    public Point pos;                   // P

    public int language;                // P
    // align(4 byte)

    public final byte[] reserved = new byte[8];

    /**
     * 资源偏移
     */
    public int resOffset;               // P
    /**
     * 资源当前参数的大小
     */
    public int perResLength;            // P
    /**
     * 存放同一个资源id下不同状态参数资源的数量
     */
    public int resCount;                // P

    public Param param;

    public Icon[] icons;
    public int flags;
    public int transparentColor;

    /**
     * Boxed, so unlike transparentColor it can be left null.
     */
    public Integer transparentColorArgb;
}
