/*
 * Reads the maximum string length from byte 0 as an unsigned value from 0 to 255, for the
 * alignable and fixed-position number parameters that extend it.
 */
package com.obvelio.watchFace.item.param;

/**
 * 包含字符串的可显示的对象，首字节总是最大字符串的长度
 *
 */
public abstract class ParamMaxStrLen extends Param {

	/**
	 * 最大字符数
	 */
	public final int stringLength;

	public ParamMaxStrLen(byte[] data) {
		super(data);
		this.stringLength = data[0] & 0xFF;
	}

}
