/*
 * Plain holder for a device's remaining power value and an integer status code.
 */
package com.valbelia.fundo.btnotification.newui.home;

public class DevicePowerBean {
    public int remainPower;
    public int status;
}
