/*
 * Holds one global mutable flag, false until something sets it.
 */
package com.lorvevel.libbase.constant;

public class ProductType {
    public static boolean isForSony = false;
}
