/*
 * Holds shared string constants: two four-digit codes and two text keys.
 */
package com.pelrinor.bluetoothtool;

public class AppChomdValue {
	
	
	public static final String WIFI_POSSWORD = "0012";
	
	public static final String HOT_KEY =  "0011";
			
	/**寻找手机**/
	public static final String FIND_PHONE = "findphone";
	
	/**锁屏**/
	public static final String LOCK_SCREEN = "Lockscreen";
	

}
