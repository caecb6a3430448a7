/*
 * Completes the four-byte string header: the parents take the length and alignment from bytes 0
 * and 1, and this constructor reads the font size and separator index unsigned from bytes 2 and 3.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 包含常量字符串的参数信息
 * 参数数据格式如下：
 * <pre>
 * <table border="1">
 *  <tr><td>字符串最大长度</td><td>对齐方式</td><td>字体大小</td><td>分隔符点</td></tr>
 *  <tr><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td></tr>
 * </table>
 * </pre>
 *
 */
public class ParamString extends ParamAlignable {
	
	/**
	 * 字体大小
	 */
	public final int fontSize;
	
	/**
	 * 分隔符点
	 */
	public final int separatorDot;

	public ParamString(byte[] data) throws InvalidFormatException {
		super(data);
		
		// An unknown alignment code in byte 1 has already thrown InvalidFormatException in the
		// parent, so these bytes are read only when the alignment is valid.
		this.fontSize = data[2] & 0xFF;
		this.separatorDot = data[3] & 0xFF;
	}

}
