package com.mivorio.dev842139.app997318;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, so that one PendingIntent does not replace another. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
