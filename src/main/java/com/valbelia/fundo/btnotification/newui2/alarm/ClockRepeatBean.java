/*
 * One repeat option row: its display name and whether it is selected.
 */
package com.valbelia.fundo.btnotification.newui2.alarm;

import java.io.Serializable;

public class ClockRepeatBean implements Serializable {

    public String name;
    public boolean isSelected;

    public ClockRepeatBean() {
    }
}
