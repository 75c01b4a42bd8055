package org.rennotia.client.gremlin.driver.remote;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.rennotia.client.config.RennoTiaConfigManager;

/**
 * Bounds the requests in flight per keyspace by the client config's max concurrent request map. A keyspace
 * without an entry is not limited. acquire never blocks, and release never takes a count below zero; it
 * cannot tell one request's release from another's, so a request that releases twice frees one more.
 */
final class UsePermit {

    private static final ConcurrentHashMap<String, AtomicInteger> IN_FLIGHT = new ConcurrentHashMap<>();

    private UsePermit() {
    }

    static boolean acquire(final String keyspace) {
        final Integer max = RennoTiaConfigManager.getClientConfig().getMaxConcurrentRequestMap().get(keyspace);
        if (max == null) {
            return true;
        }
        final AtomicInteger inFlight = IN_FLIGHT.computeIfAbsent(keyspace, k -> new AtomicInteger());
        int current;
        do {
            current = inFlight.get();
            if (current >= max) {
                return false;
            }
        } while (!inFlight.compareAndSet(current, current + 1));
        return true;
    }

    static void release(final String keyspace) {
        final AtomicInteger inFlight = IN_FLIGHT.get(keyspace);
        if (inFlight != null) {
            inFlight.getAndUpdate(current -> current > 0 ? current - 1 : 0);
        }
    }
}
