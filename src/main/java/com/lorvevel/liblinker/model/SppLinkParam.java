/*
 * Describes an SPP link with a fixed MTU of 1100. It also holds the UUID used to find the service,
 * either the Lorvevel SPP UUID or one passed in.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

public class SppLinkParam extends LinkParam {

    UUID SppUUID;

    public SppLinkParam(String linkAddress){
        super(linkAddress, LinkTypeEnum.SPP, 1100);

        // add Lorvevel UUID to find service
        SppUUID = UuidTable.LORVEVEL_SPP_UUID;
    }

    /**
     * The given UUID is stored as passed, without any check.
     */
    public SppLinkParam(String linkAddress, UUID sppUUID){
        super(linkAddress, LinkTypeEnum.SPP, 1100);

        // use given UUID to find service
        SppUUID = sppUUID;
    }

    public UUID getSppUUID() {
        return SppUUID;
    }
}
