/*
 * Decodes the four-byte string header through the parent, then six 32-bit little-endian offsets
 * from bytes 4–27.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 包含一个字符并支持数字显示的对象参数信息
 * @formatter:off
 * 参数数据格式如下：
 * 
 *  |最大字符数|对齐方式|字体大小|分隔符点|偏移1|偏移2|      ……      |偏移6|
 *  |-------------------------------------------------------------------|
 *  |  1字节   | 1字节  | 1字节  | 1字节  |4字节|4字节|      ……      |4字节|
 *  
 * @formatter:on
 *
 *
 */
@Deprecated
public class ParamSingleCharSingleStyle extends ParamString {

	/**
	 * 6个偏移值的数组
	 */
	public final int[] itemOffset = new int[6];

	public ParamSingleCharSingleStyle(byte[] data) throws InvalidFormatException {
		super(data);
		
		for(int i = 0; i < itemOffset.length; i++) {
			// Offset i occupies bytes 4 + i*4 through 7 + i*4; for i = 5 that is bytes 24–27, the
			// last bytes read.
			itemOffset[i] = (data[4 + i * 4 + 0] & 0xFF) | (data[4 + i * 4 + 1] & 0xFF) << 8 | (data[4 + i * 4 + 2] & 0xFF) << 16 | (data[4 + i * 4 + 3] & 0xFF) << 24;
		}
	}

}
