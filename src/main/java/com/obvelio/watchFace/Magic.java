/*
 * Enumerates the known four-byte file magics, each pairing a name string with its int value, and
 * resolves a raw value or a name back to a constant; Loader uses the int lookup on the header
 * magic.
 */
package com.obvelio.watchFace;

/**
 * The hex values exceed Integer.MAX_VALUE and are stored as negative ints, matching how Loader
 * assembles the header magic.
 */
public enum Magic {
    /**
     * The lookup by value matches the int field. Each constant carries its own name
     * string, so from(String) returns the constant with that name.
     */
    E3FCFA6C("E3FCFA6C", 0xE3FCFA6C),
    E3FCFA6D("E3FCFA6D", 0xE3FCFA6D),
    E3FCFA6E("E3FCFA6E", 0xE3FCFA6E),
    E3FCFA6F("E3FCFA6F", 0xE3FCFA6F),
    ;

    private final int value;
    private final String name;

    Magic(String cp, int vp) {
        this.value = vp;
        this.name = cp;
    }
    /**
     * Accepts an Integer, matched against value, or a String, uppercased and matched against name;
     * any other argument, null included, throws IllegalArgumentException.
     */
    public static Magic from(Object o) {
        if (o instanceof String) {
            String sv = (String)o;
            for (Magic v : Null.requireNonNull(Magic.class.getEnumConstants())) {
                if (v.name.equals(sv.toString().toUpperCase())) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Unknown Magic name: " + o);
        } else if (o instanceof Integer) {
            Integer iv = (Integer) o;
            for (Magic v : Null.requireNonNull(Magic.class.getEnumConstants())) {
                if (v.value == iv) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Unknown Magic value: " + o);
        } else {
            throw new IllegalArgumentException("Unknown Magic object: " + o);
        }
    }

    @SuppressWarnings("unused")
    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
