/*
 * Name and number pair with value equality, so it can serve as a map key or set element.
 */
package com.obvelio.fundo.bean;

public class PhoneCard {
    public final String name;
    public final String number;

    public PhoneCard(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public String toString() {
        return "["+name+"] "+number;
    }

    @Override
    public int hashCode() {
        // The name's hash is multiplied by 31 before the number's hash is added. A null name with
        // number "1" gives 0 × 31 + 49 = 49.
        int hash = 0;
        if(name != null)
            hash += name.hashCode();
        if(number != null)
            hash = hash * 31 + number.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PhoneCard && stringEquals(this.name, ((PhoneCard)obj).name) && stringEquals(this.number, ((PhoneCard)obj).number);
    }

    /**
     * Null equals only null; a non-null string is compared with String.equals.
     */
    private boolean stringEquals(String lh, String rh) {
        return (lh==null && rh==null) || (lh!=null && lh.equals(rh));
    }
}
