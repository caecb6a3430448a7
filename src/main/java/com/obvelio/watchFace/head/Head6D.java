/*
 * Same fields as Head6C, but with its own Magic constant and a 0x80 (128) item length.
 */
package com.obvelio.watchFace.head;

import com.obvelio.watchFace.Magic;

public class Head6D extends Head6C{
    public Head6D() {
        super();
        magic = Magic.E3FCFA6D;
    }

    @Override
    public int getItemLength() {
        return 0x80;
    }
}
