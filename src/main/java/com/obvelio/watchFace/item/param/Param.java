/*
 * Base holder for the raw little-endian parameter bytes that each subclass decodes in its
 * constructor.
 */
package com.obvelio.watchFace.item.param;

/**
 * FocasItem参数信息 未进行任何操作前的数据均为小端模式
 *
 */
public class Param {
	private final byte[] data;

	public Param(byte[] data) {
		this.data = data;
	}

}
