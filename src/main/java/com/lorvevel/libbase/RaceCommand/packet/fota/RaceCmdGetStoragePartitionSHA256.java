/*
 * Builds a fixed-type request packet whose 10-byte payload carries storage type, role, a 4-byte
 * partition address and a 4-byte length, while role and storage type stay readable through
 * getters.
 */
package com.lorvevel.libbase.RaceCommand.packet.fota;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {

    private byte[] mPartitionAddr = new byte[4];
    private byte[] mPartitionLength = new byte[4];
    private byte mRole;
    private byte mStorageType;

    public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] addr, byte[] partitionLength) {
        super((byte) 90, 1073, (byte[]) null);
        mPartitionAddr = addr;
        mPartitionLength = partitionLength;
        mRole = role;
        mStorageType = storageType;

        // Storage type goes before role, the reverse of the argument order, and both arrays need
        // at least four bytes or arraycopy throws.
        byte[] payload = new byte[10];
        payload[0] = storageType;
        payload[1] = role;
        System.arraycopy(addr, 0, payload, 2, 4);
        System.arraycopy(mPartitionLength, 0, payload, 6, 4);
        super.setPayload(payload);
        super.setAddr(addr);
    }

    public byte getRole(){
        return mRole;
    }

    public byte getStorageType(){
        return mStorageType;
    }
}
