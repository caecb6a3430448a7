/*
 * Holds a command's type, race id and payload, builds its bytes for sending, and carries the send
 * status and flash addresses that FotaStage uses to track replies.
 */
package com.lorvevel.libbase.RaceCommand.packet;

/**
 * A race command. On the wire: channel 0x05, type, 2-byte length, 2-byte race id, payload; the
 * length counts the id and the payload, and length and id are little endian. A reply has the same
 * header, then its status byte at offset 6 and its data from offset 7.
 */
public class RacePacket {
    private static final byte START_CHANNEL_BYTE = 0x05;

    /**
     * Set while a FOTA is in progress on the device, from the start command until a cancel or a
     * failed start.
     */
    private static volatile boolean gIsFotaStarted = false;

    private final byte mType;
    private final int mRaceId;
    /**
     * Empty rather than null, so getRawFotaMode can always copy it.
     */
    private byte[] mPayload = new byte[0];
    private byte[] mAddr;
    private byte[] mClientAddr;
    /**
     * Every command starts as NotSend; FotaStage marks it Sent on sending and Success from its
     * reply.
     */
    private volatile PacketStatusEnum mPacketStatusEnum = PacketStatusEnum.NotSend;

    public RacePacket(byte type, int raceId) {
        mType = type;
        mRaceId = raceId;
    }

    /**
     * A null payload sends the race id alone.
     */
    public RacePacket(byte type, int raceId, byte[] payload) {
        this(type, raceId);
        setPayload(payload);
    }

    public static void setIsFotaStarted(boolean isFotaStarted) {
        gIsFotaStarted = isFotaStarted;
    }

    public void setPayload(byte[] payload) {
        mPayload = (payload == null) ? new byte[0] : payload;
    }

    public int getRaceId() {
        return mRaceId;
    }

    /**
     * The packet as it is written to the device.
     */
    public byte[] getRawFotaMode() {
        // E.g. a 3-byte payload with race id 0x0D00 gives length 5 and 9 bytes: 05, type, 05 00,
        // 00 0D, then the payload.
        int length = 2 + mPayload.length;
        byte[] raw = new byte[4 + length];
        raw[0] = START_CHANNEL_BYTE;
        raw[1] = mType;
        // Low byte first; only the low 16 bits of the length fit.
        raw[2] = (byte) length;
        raw[3] = (byte) (length >> 8);
        // The race id is written low byte first as well.
        raw[4] = (byte) mRaceId;
        raw[5] = (byte) (mRaceId >> 8);
        System.arraycopy(mPayload, 0, raw, 6, mPayload.length);
        return raw;
    }

    /**
     * The flash address the command works on, used to match its reply.
     */
    public void setAddr(byte[] addr) {
        mAddr = addr;
    }

    public byte[] getAddr() {
        return mAddr;
    }

    /**
     * The partner's flash address, for commands that work on both devices.
     */
    public void setClientAddr(byte[] clientAddr) {
        mClientAddr = clientAddr;
    }

    public byte[] getClientAddr() {
        return mClientAddr;
    }

    public void setPacketStatusEnum(PacketStatusEnum packetStatusEnum) {
        mPacketStatusEnum = packetStatusEnum;
    }

    public PacketStatusEnum getPacketStatusEnum() {
        return mPacketStatusEnum;
    }
}
