/*
 * Decodes, in order, a top-left origin from bytes 0–3, eight positions from bytes 4–35 and eight
 * 32-bit little-endian sizes from bytes 36–67; each point is an unsigned little-endian 16-bit x
 * then y.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.item.Point;

/**
 * 用8图打包资源构成模拟时钟的参数
 *
 */
public class ParamFixPosAnalogClockPacked8Icon extends Param {
	
	/**
	 * 长方形范围的左上角坐标
	 */
	public final Point o;
	
	/**
	 * 8个指针的位置
	 */
	public final Point[] posArr;
	
	/**
	 * 8个图片资源的大小
	 */
	public final int[] iconResSizeArr;

	public ParamFixPosAnalogClockPacked8Icon(byte[] data) {
		super(data);
		
		int x = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
		int y = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
		
		this.o = new Point(x, y);
		
		this.posArr = new Point[8];
		
		for(int i = 0; i < this.posArr.length; i++) {
			// Position i starts at 4 + i*4; the last, i = 7, ends at byte 35, so the size table
			// starts at 36.
			x = (data[4 + i * 4 + 0] & 0xFF) | (data[4 + i * 4 + 1] & 0xFF) << 8;
			y = (data[4 + i * 4 + 2] & 0xFF) | (data[4 + i * 4 + 3] & 0xFF) << 8;
			
			this.posArr[i] = new Point(x, y);
		}
		
		this.iconResSizeArr = new int[8];
		
		for(int i = 0; i < this.iconResSizeArr.length; i++) {
			// Each size is built by OR-ing four bytes into place, lowest first; for i = 1 the
			// bytes are 40–43.
			int offset = 0;
			offset |= (data[36 + 4 * i + 0] & 0xFF);
			offset |= (data[36 + 4 * i + 1] & 0xFF) << 8;
			offset |= (data[36 + 4 * i + 2] & 0xFF) << 16;
			offset |= (data[36 + 4 * i + 3] & 0xFF) << 24;
			
			this.iconResSizeArr[i] = offset;
		}
	}

}
