package com.mivorio.dev842139.app997318;

import java.util.Arrays;

public final class HashCodes {
    private HashCodes() {}

    /** Combines a seed with the hash of the array's contents. */
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
