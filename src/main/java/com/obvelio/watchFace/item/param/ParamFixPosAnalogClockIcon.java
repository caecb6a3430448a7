/*
 * Decodes four points from bytes 0–15, one 4-byte record per quadrant, each record holding an
 * unsigned little-endian 16-bit x and then y.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.item.Point;

/**
 * 用图片构成模拟时钟对象的参数
 *
 */
public class ParamFixPosAnalogClockIcon extends Param {
	
	/**
	 * 每个象限的时钟位置
	 */
	public final Point[] quadrantPos = new Point[4];

	public ParamFixPosAnalogClockIcon(byte[] data) {
		super(data);
		
		for(int i = 0; i < this.quadrantPos.length; i++) {
			// Record i starts at byte i*4, so quadrant 2 reads x from bytes 8–9 and y from bytes
			// 10–11.
			int x = (data[i * 4 + 0] & 0xFF) | (data[i * 4 + 1] & 0xFF) << 8;
			int y = (data[i * 4 + 2] & 0xFF) | (data[i * 4 + 3] & 0xFF) << 8;
			
			this.quadrantPos[i] = new Point(x, y);
		}
	}

}
