package com.ixlerel.dev14664.app790259;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct for the life of the process so that no two intents
 * replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Starts at 1 in each process and wraps to negative after Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
