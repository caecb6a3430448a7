/*
 * Mutable holder of crop settings with public fields and no checks; unset fields are false or 0.
 */
package com.valbelia.utils;

/**
 * How a picked picture is cropped: isAspect uses cropWidth x cropHeight as an aspect ratio,
 * otherwise as the output size.
 */
public class ResOption {
    public boolean onEnableCrop;
    public boolean withOwnCrop;
    public boolean isAspect;
    public int cropWidth;
    public int cropHeight;
}
