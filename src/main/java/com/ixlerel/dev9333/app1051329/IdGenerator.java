/*
 * Shares one counter across the whole process; incrementAndGet gives each call a value that no
 * other call gets, even across threads, starting at 1.
 */
package com.ixlerel.dev9333.app1051329;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so that pending intents differing only in their
 * extras are not merged.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
