/*
 * Buffers one request's results between the thread that receives them and the callers that wait
 * for them. add, markComplete and markError each store their change and then call serveWaiters
 * under the object's monitor, so every change is checked against the waiting callers at once. size
 * and drainTo skip the monitor and go straight to the shared LinkedBlockingQueue, so any result
 * they take is no longer there for a waiter.
 */
package org.rennotia.client.gremlin.driver.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.tinkerpop.gremlin.driver.Result;

/**
 * Holds the results of one request as GraphStreamObserver receives them. A waiter from await(n) completes
 * with n results once they are there, with fewer once reading is complete, and exceptionally after
 * markError. Waiters are served in the order they asked.
 */
final class ResultQueue {

    private final LinkedBlockingQueue<Result> resultLinkedBlockingQueue;
    /**
     * Completed normally by markComplete and exceptionally by markError; serveWaiters only asks
     * isDone, which is true either way.
     */
    private final CompletableFuture<Void> readComplete;
    private final Queue<Waiter> waiting = new LinkedList<>();
    /**
     * Volatile because getStatusAttributes reads it without the monitor; it stays null until
     * markComplete.
     */
    private volatile Map<String, Object> statusAttributes;
    private Throwable error;

    ResultQueue(final LinkedBlockingQueue<Result> resultLinkedBlockingQueue, final CompletableFuture<Void> readComplete) {
        this.resultLinkedBlockingQueue = resultLinkedBlockingQueue;
        this.readComplete = readComplete;
    }

    synchronized void add(final Result result) {
        resultLinkedBlockingQueue.offer(result);
        serveWaiters();
    }

    int size() {
        return resultLinkedBlockingQueue.size();
    }

    void drainTo(final Collection<Result> collection) {
        resultLinkedBlockingQueue.drainTo(collection);
    }

    Map<String, Object> getStatusAttributes() {
        return statusAttributes;
    }

    /**
     * For example, await(3) with two results queued keeps waiting; the next add lets it complete
     * with three, while a markComplete before that completes it with the two. await(0) completes
     * at once with an empty list.
     */
    synchronized CompletableFuture<List<Result>> await(final int items) {
        final CompletableFuture<List<Result>> future = new CompletableFuture<>();
        waiting.add(new Waiter(items, future));
        serveWaiters();
        return future;
    }

    synchronized void markComplete(final Map<String, Object> statusAttributes) {
        this.statusAttributes = statusAttributes;
        readComplete.complete(null);
        serveWaiters();
    }

    synchronized void markError(final Throwable throwable) {
        error = throwable;
        readComplete.completeExceptionally(throwable);
        serveWaiters();
    }

    private void serveWaiters() {
        Waiter waiter;
        // Only the head waiter is checked, so a waiter asking for fewer results still waits behind
        // an earlier one. A waiter is removed only after its future is completed.
        while ((waiter = waiting.peek()) != null) {
            if (error != null) {
                waiter.future.completeExceptionally(error);
            } else if (resultLinkedBlockingQueue.size() >= waiter.items || readComplete.isDone()) {
                final List<Result> results = new ArrayList<>(waiter.items);
                // Takes at most items results; once reading is done it may take fewer, or none.
                resultLinkedBlockingQueue.drainTo(results, waiter.items);
                waiter.future.complete(results);
            } else {
                return;
            }
            waiting.remove();
        }
    }

    private static final class Waiter {
        private final int items;
        private final CompletableFuture<List<Result>> future;

        private Waiter(final int items, final CompletableFuture<List<Result>> future) {
            this.items = items;
            this.future = future;
        }
    }
}
