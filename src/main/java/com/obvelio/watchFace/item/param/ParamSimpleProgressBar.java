/*
 * Decodes the target value as a signed 32-bit little-endian int from bytes 0–3; bytes 0x64, 0, 0,
 * 0 give 100.
 */
package com.obvelio.watchFace.item.param;

/**
 * 描述简单的进度条
 * 总共有4个字节
 *
 */
public class ParamSimpleProgressBar extends Param {
	
	/**
	 * 表示目标数值，当前值从外部输入
	 */
	public final int max;

	public ParamSimpleProgressBar(byte[] data) {
		super(data);
		
		this.max = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
	}

}
