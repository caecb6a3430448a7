/*
 * Reads one point from the first four bytes, each coordinate an unsigned little-endian 16-bit
 * value.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.item.Point;

/**
 * 模拟时钟参数，用于限定该时钟属于哪个象限并且在全屏时钟中的位置
 *
 */
@Deprecated
public class ParamAnalogClock extends Param {
	
	/**
	 * 钟表所在的象限位置
	 */
	public final Point quadrantPos;

	public ParamAnalogClock(byte[] data) {
		super(data);
		
		// Example: bytes 0x34, 0x12 give x = 0x1234 = 4660.
		int x = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
		int y = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
		
		quadrantPos = new Point(x, y);
	}

}
