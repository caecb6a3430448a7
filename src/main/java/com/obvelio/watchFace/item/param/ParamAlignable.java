/*
 * The parent reads the maximum string length from byte 0, then this constructor decodes the
 * alignment code from byte 1.
 */
package com.obvelio.watchFace.item.param;

import com.obvelio.watchFace.exception.InvalidFormatException;

/**
 * 可指定对齐方式的对象首字节为最大字符串长度，第二个字节为对齐方式
 *
 */
public abstract class ParamAlignable extends ParamMaxStrLen {
	
	/**
	 * 对齐类型
	 */
	public final Align align;

	public ParamAlignable(byte[] data) throws InvalidFormatException {
		super(data);
		try {
			// Masking with 0xFF boxes a value from 0 to 255 as an Integer, so from takes its
			// Integer path; any code above 5 becomes InvalidFormatException.
			this.align = Align.from(data[1] & 0xFF);
		}catch(IllegalArgumentException e) {
			throw new InvalidFormatException("Invalid Align", e);
		}
	}

}
