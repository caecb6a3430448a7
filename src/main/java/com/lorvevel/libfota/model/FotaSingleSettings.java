/*
 * Plain settings for updating one device: public fields read directly, with the defaults below
 * until changed.
 */
package com.lorvevel.libfota.model;

public class FotaSingleSettings {
    /**
     * Battery percentage below which the device is not updated.
     */
    public int batteryThreshold = 30;
    /**
     * Pause in ms before each command is sent.
     */
    public int programInterval = 0;
    /**
     * Commands sent at a stage's start before waiting for replies.
     */
    public int eraseSlidingWindow = 1;
}
