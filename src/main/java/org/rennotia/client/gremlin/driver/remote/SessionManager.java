/*
 * Keeps one TransactionContext per thread. getSession returns null until addSession, which
 * replaces any context with one carrying a new id, and removeSession clears it.
 */
package org.rennotia.client.gremlin.driver.remote;

public class SessionManager {
    private static final ThreadLocal<TransactionContext> threadLocalTx = ThreadLocal.withInitial(() -> null);

    public static void addSession() {
        threadLocalTx.set(new TransactionContext());
    }

    public static void removeSession() {
        threadLocalTx.remove();
    }

    public static TransactionContext getSession() {
        return threadLocalTx.get();
    }

}
