/*
 * Seeds a counter from the clock's low 20 bits and increments it atomically, so concurrent calls
 * receive distinct, increasing ids.
 */
package com.gallabex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, e.g. for PendingIntents, so that no two intents replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private IdGenerator() {
    }

    /** A fresh id on every call. */
    public static int generateId() {
        return lastId.incrementAndGet();
    }
}
