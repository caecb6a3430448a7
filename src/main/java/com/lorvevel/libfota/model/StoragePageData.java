/*
 * Packs one flash page for writing as CRC, address and data in that order.
 */
package com.lorvevel.libfota.model;

/**
 * One 256-byte flash page to program, with the CRC8 of its data and its 4-byte address.
 */
public class StoragePageData {
    public byte Crc;
    public byte[] StorageAddress;
    public byte[] Data;

    public StoragePageData(byte crc, byte[] storageAddress, byte[] data) {
        Crc = crc;
        StorageAddress = storageAddress;
        Data = data;
    }

    /**
     * 261 bytes: CRC8, address, page data.
     */
    public byte[] toRaw() {
        // The record has the data's real length, so a short last page gives a shorter record;
        // StorageAddress needs at least 4 bytes or arraycopy throws.
        byte[] raw = new byte[1 + 4 + Data.length];
        raw[0] = Crc;
        System.arraycopy(StorageAddress, 0, raw, 1, 4);
        System.arraycopy(Data, 0, raw, 5, Data.length);
        return raw;
    }
}
