/*
 * Hands out increasing ints from one atomic counter shared by all threads, starting at 1.
 */
package com.mivorio.dev601399.app628826;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so no two of them replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
