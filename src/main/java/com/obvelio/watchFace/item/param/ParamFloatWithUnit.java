/*
 * Adds one byte to the integer-with-unit layout: after the parents decode bytes 0–15, the fraction
 * count is read unsigned from byte 16.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 带小数浮点数类型参数信息
 * 结构如下：
 * <pre>
 *  <table border="1">
 *  <tr><td>格式化后最大字符数</td><td>对齐方式</td><td>分隔符点</td><td>图片数量</td><td>数字图片坐标</td><td>图片资源偏移</td><td>相邻图片距离</td><td>小数点个数</td></tr>
 *  <tr><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td><td>4字节</td><td>4字节</td><td>4字节</td><td>1字节</td></tr>
 *  </table>
 * </pre>
 *
 */
@Deprecated
public class ParamFloatWithUnit extends ParamIntegerWithUnit {
	
	/**
	 * 小数点个数
	 */
	public final int fractionPartCount;
	

	public ParamFloatWithUnit(byte[] data) throws InvalidFormatException {
		super(data);
		
		// Input shorter than 17 bytes throws ArrayIndexOutOfBoundsException here, but only after
		// the parent's alignment check has passed.
		this.fractionPartCount = data[16] & 0xFF;
	}

}
