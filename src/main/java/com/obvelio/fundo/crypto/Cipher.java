/*
 * Base for byte-array ciphers, chosen by a numeric type through newInstance. Subclasses implement
 * range-based encrypt and decrypt, and the public whole-array methods delegate to them. The class
 * also provides a hash with multiplier 31 over signed bytes, which CipherXor uses to derive its
 * key, and an xor helper for arrays of unequal length.
 */
package com.obvelio.fundo.crypto;

public abstract class Cipher {

    protected byte[] mSecret;

    Cipher(byte[] secret) {
        mSecret = secret;
    }

    byte[] getSecret() {
        return mSecret;
    }


    public byte[] encrypt(byte[] source) throws Exception{
        return encrypt(source, 0, source.length);
    }

    public byte[] decrypt(byte[] bytes) throws Exception{
        return decrypt(bytes, 0, bytes.length);
    }

    /**
     * The range versions are package-private, so code outside this package can reach only the
     * whole-array methods.
     */
    abstract byte[] encrypt(byte[] source, int offset, int length) throws Exception;
    abstract byte[] decrypt(byte[] bytes, int offset, int length) throws Exception;
    public abstract int getBlockSize();


    /**
     * Uses the same polynomial as String.hashCode but over signed bytes, and int overflow wraps
     * silently: {1, 2} gives 1*31 + 2 = 33, a byte 0xFF adds -1, and an empty range returns 0.
     */
    static int hash(byte[] bytes, int offset, int length) {
        int seed = 0;
        int hash = 0;
        for (int i=0; i<length; i++) {
            hash = seed*31 + bytes[i + offset];
            seed = hash;
        }

        return hash;
    }

    static int hash(byte[] bytes, int length) {
        int seed = 0;
        int hash = 0;
        for (int i=0; i<length; i++) {
            hash = seed*31 + bytes[i];
            seed = hash;
        }

        return hash;
    }


    static int hash(byte[] bytes) {
        int seed = 0;
        int hash = 0;
        for (byte b : bytes) {
            hash = seed*31 + b;
            seed = hash;
        }

        return hash;
    }

    /**
     * The result takes the longer length, and its tail is copied unchanged from the longer input:
     * {1,2,3} with {1} gives {0,2,3}. Neither input is modified.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        int minlen = Math.min(a.length, b.length);
        int maxlen = Math.max(a.length, b.length);
        byte[] newb = new byte[maxlen];
        for (int i=0; i<minlen; i++) {
            newb[i] = (byte) (a[i] ^ b[i]);
        }

        if (maxlen > minlen) {
            System.arraycopy((a.length == maxlen ? a : b), minlen, newb, minlen, maxlen-minlen);
        }

        return newb;
    }

    /**
     * Any type other than 1 or 2 falls back to CipherNone; type 2 can throw during key setup, for
     * example on a key length the platform cipher rejects.
     */
    public static Cipher newInstance(int type, byte[] secret) throws Exception {
        switch (type) {
            case 0:
                return new CipherNone(secret);
            case 1:
                return new CipherXor(secret);
            case 2:
                return new CipherAESECB128(secret);
            default:
                return new CipherNone(secret);
        }
    }

}
