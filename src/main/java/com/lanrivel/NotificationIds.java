/*
 * Hands out process-wide unique ints from one atomic counter: the first next() returns 1, then 2,
 * and so on. The counter is static, so it starts over only when the process does.
 */
package com.lanrivel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for notifications and PendingIntent request codes: increasing from 1, a new value on each
 * call, from any thread.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
