/*
 * Changes each byte by XOR with a single key byte, the low 8 bits of hash(secret); because XOR
 * applied twice restores the input, encrypt and decrypt run the same conv.
 */
package com.obvelio.fundo.crypto;

class CipherXor extends CipherNone {
    private byte key;

    CipherXor(byte[] secret) {
        super(secret);
        key = (byte)hash(mSecret);
    }

    @Override
    protected byte[] conv(byte[] source, int offset, int length) {
        byte[] dest = new byte[length];
        for (int i=0; i<length; i++) {
            dest[i] ^= source[i+offset] ^ key;
        }
        return dest;
    }



}
