/*
 * FotaStage moves a command from NotSend to Sent to Success, and a failed reply puts it back to
 * NotSend.
 */
package com.lorvevel.libbase.RaceCommand.packet;

/**
 * Where a command stands: waiting to be sent, sent and waiting for its reply, or answered with
 * success.
 */
public enum PacketStatusEnum {
    NotSend,
    Sent,
    Success,
}
