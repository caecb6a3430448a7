/*
 * Common base for event messages, carrying only a public integer id.
 */
package com.valbelia.fundo.btnotification.newui.event;

public class EvbBaseMessage {
    public int id;
}
