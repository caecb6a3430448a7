/*
 * Decodes the interval as a signed 32-bit little-endian int from bytes 0–3, so a set top bit
 * yields a negative value.
 */
package com.obvelio.watchFace.item.param;

/**
 * 描述动态图片资源类型对象参数
 *
 */
public class ParamDynamicIcon extends Param {
	
	/**
	 * 时间间隔
	 */
	public final int interval;

	public ParamDynamicIcon(byte[] data) {
		super(data);
		
		this.interval = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
	}

}
