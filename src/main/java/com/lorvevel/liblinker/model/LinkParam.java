/*
 * Holds the address, link type and MTU of a link. The constructor raises any MTU below 23 to 23,
 * and after construction only the address has a public setter.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

/**
 * Generic Link Data Model
 */
public class LinkParam {

    String LinkAddress;
    LinkTypeEnum LinkType;
    int Mtu;

    /**
     * For example, an mtu of 0 or -1 is stored as 23, while 517 is kept as given.
     */
    public LinkParam(String linkAddress, LinkTypeEnum type, int mtu){
        LinkAddress = linkAddress;
        LinkType = type;

        // MTU is at least 23
        if(mtu < 23)
            Mtu = 23;
        else
            Mtu = mtu;
    }

    public void updateLinkAddress(String linkAddress){
        LinkAddress = linkAddress;
    }

    public String getLinkAddress() {
        return LinkAddress;
    }

    public LinkTypeEnum getLinkType() {
        return LinkType;
    }

    public int getMtu() {
        return Mtu;
    }
}
