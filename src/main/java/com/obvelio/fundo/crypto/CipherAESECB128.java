/*
 * Adapts a platform block cipher to the Cipher interface. The constructor builds one encrypting
 * and one decrypting instance from the same key, and every later call reuses them. The
 * transformation string comes from the algorithm array, and the key spec uses its first three
 * characters as the key algorithm. Input whose length is not a multiple of the block size is
 * zero-padded before processing.
 */
package com.obvelio.fundo.crypto;

import javax.crypto.spec.SecretKeySpec;

class CipherAESECB128 extends Cipher {
    private javax.crypto.Cipher encryptor;
    private javax.crypto.Cipher decryptor;
    private static final byte[] algorithm ={'A', 'E', 'S', '/', 'E', 'C', 'B', '/', 'N', 'o', 'P', 'a','d', 'd', 'i', 'n', 'g'};

    /**
     * Throws if the platform rejects the key or the transformation, and newInstance passes that
     * failure on for type 2.
     */
    CipherAESECB128(byte[] secret) throws Exception{
        super(secret);
        final String algo = new String(algorithm);
        SecretKeySpec spec = new SecretKeySpec(secret, new String(algorithm, 0, 3));
        encryptor = javax.crypto.Cipher.getInstance(algo);
        encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);

        decryptor = javax.crypto.Cipher.getInstance(algo);
        decryptor.init(javax.crypto.Cipher.DECRYPT_MODE, spec);
    }

    @Override
    byte[] encrypt(byte[] source, int offset, int length) throws Exception {
        return doFinal(encryptor, source, offset, length);
    }

    @Override
    byte[] decrypt(byte[] bytes, int offset, int length) throws Exception {
        return doFinal(decryptor, bytes, offset, length);
    }

    @Override
    public int getBlockSize() {
        return encryptor.getBlockSize();
    }

    /**
     * Output always has the padded length and decrypt does not strip the zeros, so callers must
     * keep the original length: 20 bytes with block size 16 become (20+15)/16*16 = 32. A length of
     * 0 goes straight to doFinal.
     */
    private byte[] doFinal(javax.crypto.Cipher cipher, byte[] bytes, int offset, int length) throws Exception {
        int blocksize = cipher.getBlockSize();
        if (length % blocksize == 0) {
            return cipher.doFinal(bytes, offset, length);
        } else {
            // zero-pad up to a whole number of blocks
            byte[] newbytes = new byte[(length+blocksize-1)/blocksize*blocksize];
            System.arraycopy(bytes, offset, newbytes, 0, length);
            return cipher.doFinal(newbytes);
        }
    }
}
