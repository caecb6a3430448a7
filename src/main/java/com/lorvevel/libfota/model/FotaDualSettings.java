/*
 * Plain settings for updating two devices: public fields read directly, with the defaults below
 * until changed.
 */
package com.lorvevel.libfota.model;

public class FotaDualSettings {
    /**
     * Battery percentage below which the devices are not updated.
     */
    public int batteryThreshold = 30;
    /**
     * Pause in ms before each command is sent.
     */
    public int programInterval = 0;
    /**
     * Commands sent at a stage's start before waiting for replies.
     */
    public int programSlidingWindow = 1;
}
