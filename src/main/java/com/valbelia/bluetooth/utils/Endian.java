/*
 * Two singleton byte orders share one set of typed accessors: every public method only picks a
 * field width of 1 to 4 bytes and hands it to get or put, which the Big and Little instances
 * implement with opposite byte order. Values travel as long, so a full unsigned 32-bit field fits,
 * and the typed methods then cast to their return type.
 */
package com.valbelia.bluetooth.utils;

/**
 * Reads and writes integers of 1 to 4 bytes in a byte array at an offset, in one byte order: Big
 * puts the most significant byte first, Little the least significant. Values are masked to the
 * field size on write, so putUint16(b, 0, 0x12345) stores 0x2345.
 */
public abstract class Endian {

    /**
     * get reads from the first byte on: {0x12, 0x34} gives 0x1234.
     */
    public static final Endian Big = new Endian() {
        @Override
        long get(byte[] data, int offset, int size) {
            long value = 0;
            for (int i = 0; i < size; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending and setting every
                // upper bit of value.
                value = (value << 8) | (data[offset + i] & 0xFF);
            }
            return value;
        }

        @Override
        void put(byte[] data, int offset, int size, long value) {
            // Writes from the last byte backwards, so the lowest byte of value lands at offset +
            // size - 1 and bits beyond size bytes are dropped.
            for (int i = size - 1; i >= 0; i--) {
                data[offset + i] = (byte) value;
                // The unsigned shift moves the next byte down; what is in the upper bits never
                // matters, because only size bytes are written.
                value >>>= 8;
            }
        }
    };

    /**
     * get reads from the last byte down: {0x34, 0x12} gives 0x1234.
     */
    public static final Endian Little = new Endian() {
        @Override
        long get(byte[] data, int offset, int size) {
            long value = 0;
            for (int i = size - 1; i >= 0; i--) {
                value = (value << 8) | (data[offset + i] & 0xFF);
            }
            return value;
        }

        @Override
        void put(byte[] data, int offset, int size, long value) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (byte) value;
                value >>>= 8;
            }
        }
    };

    /**
     * Private, so Big and Little are the only instances there can ever be.
     */
    private Endian() {
    }

    /**
     * No bounds checks: offset + size past the array end throws ArrayIndexOutOfBoundsException.
     */
    abstract long get(byte[] data, int offset, int size);

    abstract void put(byte[] data, int offset, int size, long value);

    public int toUint8(byte[] data, int offset) {
        return (int) get(data, offset, 1);
    }

    /**
     * The cast to short makes the value signed: 0xFFFE reads as -2.
     */
    public short toInt16(byte[] data, int offset) {
        return (short) get(data, offset, 2);
    }

    public int toUint16(byte[] data) {
        return toUint16(data, 0);
    }

    public int toUint16(byte[] data, int offset) {
        return (int) get(data, offset, 2);
    }

    public int toUint24(byte[] data, int offset) {
        return (int) get(data, offset, 3);
    }

    /**
     * The 3-byte unsigned value, same as toUint24.
     */
    public int toUnsignedMedium(byte[] data, int offset) {
        return toUint24(data, offset);
    }

    public int toInt32(byte[] data) {
        return toInt32(data, 0);
    }

    public int toInt32(byte[] data, int offset) {
        // Signed read: 0xFFFFFFFF gives -1 here, while toUint32 gives 4294967295.
        return (int) get(data, offset, 4);
    }

    public long toUint32(byte[] data, int offset) {
        return get(data, offset, 4);
    }

    public void putUint8(byte[] data, int offset, int value) {
        // The int is widened to long and only the low byte is written, so -1 stores 0xFF.
        put(data, offset, 1, value);
    }

    public void putUint16(byte[] data, int value) {
        putUint16(data, 0, value);
    }

    public void putUint16(byte[] data, int offset, int value) {
        put(data, offset, 2, value);
    }

    public void putUint24(byte[] data, int offset, int value) {
        put(data, offset, 3, value);
    }

    public void putInt32(byte[] data, int offset, int value) {
        put(data, offset, 4, value);
    }

    public void putUint32(byte[] data, long value) {
        putUint32(data, 0, value);
    }

    public void putUint32(byte[] data, int offset, long value) {
        put(data, offset, 4, value);
    }
}
