/*
 * A process-wide atomic counter gives every caller a distinct int, even when called from several
 * threads at once.
 */
package com.Lannevio.top.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so no two PendingIntents share one.
 */
public final class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private RequestIds() {
    }

    public static int next() {
        // incrementAndGet adds before returning, so the first call gives 1001.
        return lastId.incrementAndGet();
    }
}
