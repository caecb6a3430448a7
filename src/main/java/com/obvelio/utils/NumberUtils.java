/*
 * Parses strings into numbers with a fallback value, and computes the greatest common divisor of
 * two non-negative longs.
 */
package com.obvelio.utils;

public class NumberUtils {

	public static Integer parseInt(String str, Integer defValue) {
		// Any exception, including one from null or malformed input, yields defValue, which may
		// itself be null. The one-argument overloads pass 0 and return a primitive.
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int parseInt(String str) {
		return parseInt(str, 0);
	}

	public static Long parseLong(String str, Long defValue) {
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long parseLong(String str) {
		return parseLong(str, 0L);
	}

	public static Float parseFloat(String str, Float defValue) {
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static float parseFloat(String str) {
		return parseFloat(str, 0.0f);
	}

	public static Double parseDouble(String str, Double defValue) {
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static double parseDouble(String str) {
		return parseDouble(str, 0.0);
	}

	/**
	 * 计算两数的最大公约数
	 *
	 * @return 若有负数，则返回-1
	 * */
	public static long calcGCD(long m, long n){
		if (m < 0 || n < 0) return -1;
		if (n==0) return m;
		// Euclid's algorithm on remainders. For 12 and 18: t=12, then (18,12) gives t=6, then
		// (12,6) gives t=0, so the result is 6. A zero n returns m, so gcd(0,0) is 0.
		long t=m%n;
		while(t!=0){
			m=n;
			n=t;
			t=m%n;
		}
		return n;
	}
}
