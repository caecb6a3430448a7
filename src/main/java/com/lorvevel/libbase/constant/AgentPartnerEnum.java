/*
 * Names the agent, partner or both roles, each with a one-byte id.
 */
package com.lorvevel.libbase.constant;

public enum AgentPartnerEnum {
    AGENT(0x00),
    PARTNER(0x01),
    BOTH(0x02);

    private final byte id;
    AgentPartnerEnum(int id) { this.id = (byte) id; }

    public byte getId() { return id; }
}
