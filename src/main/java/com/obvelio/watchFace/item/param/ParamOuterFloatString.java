/*
 * Adds a fraction digit count to the string layout, whose length, alignment, font size and
 * separator fill bytes 0–3.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 显示从外面传入的浮点字符串或者整数字符串
 * 结构如下：
 * <pre>
 *  <table border="1">
 *  <tr><td>最大字符数</td><td>对齐方式</td><td>字体大小</td><td>分隔符点</td><td>小数点个数</td></tr>
 *  <tr><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td></tr>
 *  </table> 
 * </pre>
 *
 */
public class ParamOuterFloatString extends ParamOuterNumberString {
	
	/**
	 * 小数点个数，如果是0表示无小数点
	 */
	public final int fractionPartCount;

	public ParamOuterFloatString(byte[] data) throws InvalidFormatException {
		super(data);
		
		// Read unsigned from byte 4, so this needs at least five bytes; a four-byte array passes
		// the parents and then throws ArrayIndexOutOfBoundsException here.
		this.fractionPartCount = data[4] & 0xFF;
	}

}
