/*
 * Passes bytes through unchanged in both directions; the block size of 1 means no padding is
 * implied.
 */
package com.obvelio.fundo.crypto;

class CipherNone extends Cipher {

    CipherNone(byte[] secret) {
        super(secret);
    }

    @Override
    byte[] encrypt(byte[] source, int offset, int length) throws Exception {
        return conv(source, offset, length);
    }

    @Override
    byte[] decrypt(byte[] bytes, int offset, int length) throws Exception {
        return conv(bytes, offset, length);
    }

    protected byte[] conv(byte[] source, int offset, int length) {
        // A whole-array input is returned as the same array rather than a copy, so later changes
        // by the caller show in the result; a sub-range is copied, so offset 2 with length 3 takes
        // source[2..4].
        if (offset == 0 && length == source.length)  return source;
        byte[] dest = new byte[length];
        System.arraycopy(source, offset, dest, 0, length);
        return dest;
    }

    @Override
    public int getBlockSize() {
        return 1;
    }

}
