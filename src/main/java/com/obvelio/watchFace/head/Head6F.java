/*
 * Head6C layout under its own Magic constant, keeping the 0x40 item length.
 */
package com.obvelio.watchFace.head;

import com.obvelio.watchFace.Magic;

public class Head6F extends Head6C{
    public Head6F() {
        super();
        magic = Magic.E3FCFA6F;
    }
}
