/*
 * Provides a null check that throws a NullPointerException without a message and otherwise returns
 * its argument.
 */
package com.obvelio.watchFace;

public class Null {
    public static <T> T requireNonNull(T t) {
        if (t == null) throw new NullPointerException();
        return t;
    }
}
