/*
 * Decodes the shortcut code as a signed 32-bit little-endian int from bytes 0–3 and ignores any
 * further bytes.
 */
package com.obvelio.watchFace.item.param;

/**
 * 描述输入事件实体的参数信息
 * 数据长度总是4个字节
 *
 */
@Deprecated
public class ParamInput extends Param {
	
	/**
	 * 快捷键码
	 */
	public final int shortcut;

	public ParamInput(byte[] data) {
		super(data);
		
		this.shortcut = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
	}

}
