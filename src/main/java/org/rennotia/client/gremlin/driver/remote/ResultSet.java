package org.rennotia.client.gremlin.driver.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;

/**
 * Custom Result Set wrapper
 *
 */

public final class ResultSet implements Iterable<Result> {
    private final ResultQueue resultQueue;


    private final RequestMessage originalRequestMessage;
    /**
     * Once all server messages are successfully read, this future is completed.
     */
    private final CompletableFuture<Void> readCompleted;

    public ResultSet(final ResultQueue resultQueue, final CompletableFuture<Void> readCompleted, final RequestMessage message) {
        this.resultQueue = resultQueue;
        this.readCompleted = readCompleted;
        this.originalRequestMessage = message;
    }

    public RequestMessage getOriginalRequestMessage() {
        return originalRequestMessage;
    }

    /**
     * Returns a future that will be completed with the status attributes (or an empty map) once all results
     * have been read from the server.
     */
    public CompletableFuture<Map<String, Object>> statusAttributes() {
        final CompletableFuture<Map<String, Object>> attrs = new CompletableFuture<>();
        // A null status-attribute map completes as an empty map, never as null.
        readCompleted.thenRun(() -> attrs.complete(null == resultQueue.getStatusAttributes() ? Collections.emptyMap()
                : resultQueue.getStatusAttributes()));
        // Forwards a read failure so that callers waiting on the returned future do not hang.
        readCompleted.exceptionally(t -> {
            attrs.completeExceptionally(t);
            return null;
        });
        return attrs;
    }

    /**
     * Determines if all items have been accounted for in this {@code ResultSet}.
     */
    public boolean allItemsAvailable() {
        return readCompleted.isDone();
    }

    /**
     * Returns a future that will complete when all items in the {@code ResultSet} have been accounted for.
     */
    public CompletableFuture<Void> allItemsAvailableAsync() {
        final CompletableFuture<Void> allAvailable = new CompletableFuture<>();
        readCompleted.thenRun(() -> allAvailable.complete(null));
        // Forwards a read failure so that callers waiting on the returned future do not hang.
        readCompleted.exceptionally(t -> {
            allAvailable.completeExceptionally(t);
            return null;
        });
        return allAvailable;
    }

    /**
     * Get how many items in the batch that are available on the client.
     */
    public int getAvailableItemCount() {
        return resultQueue.size();
    }

    /**
     * Get the next {@link Result} from the stream, blocking until one is available.
     */
    public Result one() {
        // Blocks until await(1) completes. null means the queue returned no result, which ends
        // iteration.
        final List<Result> results = some(1).join();
        assert results.size() <= 1;
        return results.size() == 1 ? results.get(0) : null;
    }

    /**
     * Get a number of items up to the size specified.
     */
    public CompletableFuture<List<Result>> some(final int items) {
        return resultQueue.await(items);
    }

    /**
     * Gets a list of all the {@link Result} items from the stream once all have been read.
     */
    public CompletableFuture<List<Result>> all() {
        // Drains only after every message is read, on the common async pool. If the read fails,
        // the future fails and nothing is drained.
        return readCompleted.thenApplyAsync(it -> {
            final List<Result> list = new ArrayList<>();
            resultQueue.drainTo(list);
            return list;
        });
    }

    /**
     * Provides a stream of {@link Result} objects from the server.
     */
    public Stream<Result> stream() {
        // spliteratorUnknownSize drops SIZED, so the stream reports no size. The stream is
        // sequential.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(),
                Spliterator.SIZED | Spliterator.IMMUTABLE), false);
    }

    @Override
    public Iterator<Result> iterator() {
        return new Iterator<Result>() {
            private Result nextOne = null;

            @Override
            public boolean hasNext() {
                // Blocks via one(). The result is cached so repeated hasNext calls do not consume
                // items, and null ends the iteration.
                if (null == nextOne) nextOne = one();
                return nextOne != null;
            }

            @Override
            public Result next() {
                // Works without a prior hasNext. It throws only when one() yields nothing.
                if (null == nextOne && !hasNext()) throw new NoSuchElementException();

                final Result r = nextOne;
                nextOne = null;
                return r;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
