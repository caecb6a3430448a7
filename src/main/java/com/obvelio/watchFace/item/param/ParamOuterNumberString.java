package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 显示传入的数字信息
 * 结构如下：
 * <pre>
 *  <table border="1">
 *  <tr><td>最大字符长度</td><td>对齐方式</td><td>字体大小</td><td>分隔符点</td></tr>
 *  <tr><td>1字节</td><td>1字节</td><td>1字节</td><td>1字节</td></tr>
 *  </table>
 * </pre>
 *
 */
public class ParamOuterNumberString extends ParamString {

	/**
	 * Adds no fields; it is the 4-byte ParamString layout under a separate type so
	 * ParamOuterFloatString can extend it.
	 */
	public ParamOuterNumberString(byte[] data) throws InvalidFormatException {
		super(data);
	}

}
