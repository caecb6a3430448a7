/*
 * Decodes a top-left origin from bytes 0–3, then sixteen positions in 4-byte records, each an
 * unsigned little-endian 16-bit x and y, so the constructor reads bytes 0–67.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.item.Point;

/**
 * 用16图打包到一起构成模拟时钟对象的参数
 *
 */
public class ParamFixPosAnalogClockPacked16Icon extends Param {
	
	/**
	 * 长方形区域的左上角定点
	 */
	public final Point o;
	
	/**
	 * 16个指针的位置
	 */
	public final Point[] posArr;

	public ParamFixPosAnalogClockPacked16Icon(byte[] data) {
		super(data);
		
		int x = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
		int y = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
		
		this.o = new Point(x, y);
		
		this.posArr = new Point[16];
		
		for(int i = 0; i < this.posArr.length; i++) {
			// Skipping the 4-byte origin puts position i at 4 + i*4; position 15 reads bytes
			// 64–67.
			x = (data[4 + i * 4 + 0] & 0xFF) | (data[4 + i * 4 + 1] & 0xFF) << 8;
			y = (data[4 + i * 4 + 2] & 0xFF) | (data[4 + i * 4 + 3] & 0xFF) << 8;
			
			this.posArr[i] = new Point(x, y);
		}
	}

}
