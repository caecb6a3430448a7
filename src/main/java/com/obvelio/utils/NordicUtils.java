/*
 * Moves the last hex byte of an address string up or down by one, wrapping within 00 to FF. The
 * two methods undo each other.
 */
package com.obvelio.utils;

public class NordicUtils {

	/**
	 * 原厂固件升级
	 * @param srcAddress 固件原地址
	 */
	public static String convDfuModeAddress(String srcAddress) {
		// E.g. an address ending in FF ends in 00 after conversion. The output is upper-case, and
		// parseInt throws if the last two characters are not hex.
		return srcAddress.substring(0, srcAddress.length() - 2)
				+ String.format("%02X", (Integer.parseInt(srcAddress.substring(
				srcAddress.length() - 2), 16) + 1) & 0xff);
	}

	/**
	 * 原厂固件升级
	 * @param dfuAddress 固件升级地址
	 */
	public static String convDfuOriginAddress(String dfuAddress) {
		// E.g. an address ending in 00 ends in FF, because & 0xff wraps -1.
		return dfuAddress.substring(0, dfuAddress.length() - 2)
				+ String.format("%02X", (Integer.parseInt(dfuAddress.substring(
				dfuAddress.length() - 2), 16) - 1) & 0xff);
	}
}
