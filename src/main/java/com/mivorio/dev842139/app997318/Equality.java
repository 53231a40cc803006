/*
 * Compares two values where either may be null; two nulls count as equal.
 */
package com.mivorio.dev842139.app997318;

public final class Equality {
    private Equality() {}

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
