/*
 * Process-wide concurrent map from a context's parent id to the context, so the code that ends a
 * request can find the context made when it started; getAndRemove drops the entry as it returns
 * it.
 */
package org.rennotia.client.gremlin.driver.remote;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class CalTransactionContextCache {
    private static final ConcurrentMap<Long, CalTransactionContext> MAP = new ConcurrentHashMap<>();

    /**
     * A second put with the same id replaces the earlier context.
     */
    static void put (final CalTransactionContext calTransactionContext) {
        MAP.put(calTransactionContext.getUniqueId(), calTransactionContext);
    }

    static CalTransactionContext get(final Long uniqueId) {
        return MAP.get(uniqueId);
    }

    static CalTransactionContext getAndRemove(final Long uniqueId) {
        return MAP.remove(uniqueId);
    }

}
