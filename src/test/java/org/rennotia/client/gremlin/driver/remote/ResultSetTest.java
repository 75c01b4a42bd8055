/*
 * Drives a result set over a queue that the test fills by hand. Results added to the queue satisfy
 * pending some(n) requests, markComplete ends the read with status attributes, and markError fails
 * every waiter and every later read. The queue and the set are built over the same readCompleted
 * future, and each test gets fresh instances.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.driver.Result;
import org.junit.jupiter.api.Test;

class ResultSetTest {

    private final CompletableFuture<Void> readCompleted = new CompletableFuture<>();
    private final ResultQueue queue = new ResultQueue(new LinkedBlockingQueue<>(), readCompleted);
    private final ResultSet resultSet = new ResultSet(queue, readCompleted, null);

    @Test
    void someWaitsForItsCountAndTakesFewerOnceReadIsComplete() {
        // some(2) completes only once two results are there, so with a single result added it is
        // still pending.
        CompletableFuture<List<Result>> two = resultSet.some(2);
        queue.add(new Result(1));
        assertFalse(two.isDone());
        queue.add(new Result(2));
        assertEquals(List.of(1, 2), two.join().stream().map(Result::getObject).collect(Collectors.toList()));

        CompletableFuture<List<Result>> three = resultSet.some(3);
        queue.add(new Result(3));
        assertFalse(three.isDone());
        // Completing the read lets the pending some(3) take the one result left; after that one()
        // returns null, and the attributes passed to markComplete come back from statusAttributes.
        queue.markComplete(Map.of("host", "h1"));
        assertEquals(1, three.join().size());
        assertNull(resultSet.one());
        assertEquals(Map.of("host", "h1"), resultSet.statusAttributes().join());
    }

    @Test
    void iteratorStreamAndAllReadEveryResult() {
        queue.add(new Result("a"));
        queue.add(new Result("b"));
        // Null attributes are reported as an empty map.
        queue.markComplete(null);
        assertTrue(resultSet.allItemsAvailable());
        assertEquals(Map.of(), resultSet.statusAttributes().join());
        assertEquals(List.of("a", "b"), resultSet.stream().map(Result::getString).collect(Collectors.toList()));

        // all() on a second queue that was completed before the call returns its single result.
        CompletableFuture<Void> done = new CompletableFuture<>();
        ResultQueue other = new ResultQueue(new LinkedBlockingQueue<>(), done);
        other.add(new Result("x"));
        other.markComplete(null);
        assertEquals(1, new ResultSet(other, done, null).all().join().size());
    }

    @Test
    void anErrorFailsWaitersAndReaders() {
        // These waiters are registered before the error; each one fails with a
        // CompletionException, and some(n) keeps the original exception as its cause.
        CompletableFuture<List<Result>> waiting = resultSet.some(1);
        CompletableFuture<Void> available = resultSet.allItemsAvailableAsync();
        CompletableFuture<Map<String, Object>> attributes = resultSet.statusAttributes();
        RuntimeException error = new RuntimeException("boom");
        queue.markError(error);
        assertSame(error, assertThrows(CompletionException.class, waiting::join).getCause());
        assertThrows(CompletionException.class, available::join);
        assertTrue(attributes.isCompletedExceptionally());
        // Reads started after the error fail as well.
        assertThrows(CompletionException.class, () -> resultSet.iterator().hasNext());
        assertThrows(CompletionException.class, () -> resultSet.all().join());
    }
}
