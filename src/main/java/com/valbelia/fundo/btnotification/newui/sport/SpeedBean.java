/*
 * Serializable holder for one boxed Float speed value, possibly null.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import java.io.Serializable;

public class SpeedBean implements Serializable {

    public Float speed;
}
