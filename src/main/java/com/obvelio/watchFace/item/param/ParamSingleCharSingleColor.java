/*
 * Decodes the four-byte string header through the parent, then six 32-bit little-endian colour
 * values from bytes 4–27.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 包含一个字符并支持数字显示的对象参数信息
 * @formatter:off
 * 参数数据格式如下：
 * 
 *  |最大字符数|对齐方式|字体大小|分隔符点|颜色1|颜色2|      ……      |颜色6|
 *  |-------------------------------------------------------------------|
 *  |  1字节   | 1字节  | 1字节  | 1字节  |4字节|4字节|      ……      |4字节|
 *  
 * @formatter:on
 *
 */
@Deprecated
public class ParamSingleCharSingleColor extends ParamString {
	
	/**
	 * 6个颜色值的数组
	 */
	public final int[] colors = new int[6];

	public ParamSingleCharSingleColor(byte[] data) throws InvalidFormatException {
		super(data);

		for(int i = 0; i < colors.length; i++) {
			// Colour i starts at byte 4 + i*4; bytes 0xFF, 0x00, 0x00, 0xFF give 0xFF0000FF, which
			// is negative as a signed int.
			colors[i] = (data[4 + i * 4 + 0] & 0xFF) | (data[4 + i * 4 + 1] & 0xFF) << 8 | (data[4 + i * 4 + 2] & 0xFF) << 16 | (data[4 + i * 4 + 3] & 0xFF) << 24;
		}
	}

}
