package com.mivorio.dev127586.app330167;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so an earlier PendingIntent with
 * other extras is never reused. They start above the small fixed codes the screens use.
 */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
