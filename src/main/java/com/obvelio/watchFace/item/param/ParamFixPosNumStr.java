/*
 * Takes the maximum character count from byte 0 through the parent, then decodes a 24-bit
 * little-endian decimal count from bytes 1–3 and eleven character positions from bytes 4–47.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.item.Point;

/**
 * 描述由数字字符组成的定点字符串类型的参数信息
 * @formatter:off
 * 参数数据格式如下：
 * 
 *  |最大字符数|小数位数|各字符显示坐标|
 *  |---------------------------------|
 *  |1字节     |3字节   |11 x 4字节    |
 *  
 * @formatter:on
 *
 *
 */
public class ParamFixPosNumStr extends ParamMaxStrLen {

	/**
	 * 小数点精度，即小数点后有多少位有效数字，不包括小数点
	 */
	private final int decimal_len;

	/**
	 * 依次是各字符的坐标位置
	 */
	public final Point[] posArray;

	public ParamFixPosNumStr(byte[] data) {
		super(data);
		
		// Bytes 1–3 form an unsigned 24-bit value; for example 0x02, 0x00, 0x00 gives 2.
		this.decimal_len = data[1] & 0xFF | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16);
		
		this.posArray = new Point[11];
		for(int i = 0; i < this.posArray.length; i++) {
			// Position i starts at byte 4 + i*4, with x and y each an unsigned 16-bit
			// little-endian value.
			int x = (data[4 + i * 4 + 0] & 0xFF) | (data[4 + i * 4 + 1] & 0xFF) << 8;
			int y = (data[4 + i * 4 + 2] & 0xFF) | (data[4 + i * 4 + 3] & 0xFF) << 8;
			
			this.posArray[i] = new Point(x, y);
		}
	}

}
