/*
 * One x/y point in the list that the heart card passes to HeartView.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import java.io.Serializable;

public class HeartEntry implements Serializable {
    public float x;
    public float y;
}
