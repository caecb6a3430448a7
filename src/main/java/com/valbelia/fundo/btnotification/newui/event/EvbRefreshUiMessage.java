/*
 * Event message holding a tag string and an optional payload of any type; both constructors
 * overwrite the "0" default tag.
 */
package com.valbelia.fundo.btnotification.newui.event;

public class EvbRefreshUiMessage extends EvbBaseMessage{
    public String tag = "0";
    public Object data;

    public EvbRefreshUiMessage(String tag) {
        this.tag = tag;
    }

    public EvbRefreshUiMessage(String tag, Object obj) {
        this.tag = tag;
        this.data = obj;
    }
}
