/*
 * Type 0x5A with race id 0x0D00 and no payload encodes as 6 bytes: 05 5A 02 00 00 0D.
 */
package com.lorvevel.libbase.relay;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/**
 * Asks the agent for the destinations it can relay to. The reply lists them from offset 6 as
 * (type, id) byte pairs, with no status byte.
 */
public class RaceCmdGetAvaDst extends RacePacket {
    public RaceCmdGetAvaDst() {
        super((byte) 0x5A, 0x0D00);
    }
}
