/*
 * Tests whether bit 3, the value 8, is set in a flags word.
 */
package com.mivorio.dev842139.app997318;

public final class Flags {
    public static boolean hasFlagEight(int flags) {
        return (flags & 0x08) != 0;
    }
}
