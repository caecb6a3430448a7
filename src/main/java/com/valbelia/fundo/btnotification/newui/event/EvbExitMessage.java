/*
 * Event message that carries an action string alongside the inherited id.
 */
package com.valbelia.fundo.btnotification.newui.event;

public class EvbExitMessage extends EvbBaseMessage{
    public String action;

    public EvbExitMessage(String action) {
        this.action = action;
    }
}
