/*
 * The parents read the maximum length from byte 0 and the alignment from byte 1; this constructor
 * then reads the separator index and the picture count unsigned from bytes 2 and 3, a position
 * from bytes 4–7, and two 32-bit little-endian values from bytes 8–11 and 12–15.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;
import com.obvelio.watchFace.item.Point;

/**
 * 带整数单位类型的参数信息
 * 结构如下：
 * <pre>
 *  <table border="1">
 *  <tr><td>格式化后最大字符数</td><td>对齐方式</td><td>分隔符点</td><td>图片数量</td><td>数字图片坐标</td><td>图片资源偏移</td><td>相邻图片距离</td></tr>
 *  <tr><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td><td>4字节</td><td>4字节</td><td>4字节</td></tr>
 *  </table>
 * </pre>
 *
 */
@Deprecated
public class ParamIntegerWithUnit extends ParamAlignable {

	/**
	 * 分隔符点在数字图片中的索引位置，从0开始计数
	 */
	public final int separatorDot;
	
	/**
	 * 数字图片资源的数量
	 */
	public final int picCount;
	
	/**
	 * 数字图片资源左上角坐标
	 */
	public final Point pos;

	/**
	 * 图片资源的偏移
	 */
	public final int picResOffset;
	
	/**
	 * 每个数字图片资源的跳变长度，为数字图片长度+数字与数字之间的偏移
	 */
	public final int perPicLength;

	public ParamIntegerWithUnit(byte[] data) throws InvalidFormatException {
		super(data);
		
		this.separatorDot = data[2] & 0xFF;
		this.picCount = data[3] & 0xFF;
		
		// x comes from bytes 4–5 and y from bytes 6–7, each unsigned 16-bit; bytes 0x10, 0x00,
		// 0x20, 0x00 give (16, 32).
		this.pos = new Point(data[4] & 0xFF | ((data[5] & 0xFF) << 8), data[6] & 0xFF | ((data[7] & 0xFF) << 8));
		// This field and the next are signed, so a top byte of 0x80 or more yields a negative int.
		this.picResOffset = (data[8] & 0xFF) | (data[9] & 0xFF) << 8 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 24;
		this.perPicLength = (data[12] & 0xFF) | (data[13] & 0xFF) << 8 | (data[14] & 0xFF) << 16 | (data[15] & 0xFF) << 24;
	}

}
