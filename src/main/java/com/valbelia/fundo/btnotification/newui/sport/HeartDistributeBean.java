/*
 * Carries one heart-rate zone's rounded minutes to the distribution grid.
 */
package com.valbelia.fundo.btnotification.newui.sport;

import java.io.Serializable;

public class HeartDistributeBean implements Serializable {

    public int minute;
    /**
     * 心脏频率表述
     **/
    public String name;

}
