package org.rennotia.client.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncGraphQueryInvocation {

  private static final Logger log = LoggerFactory.getLogger(AsyncGraphQueryInvocation.class);

  private static final int MAX_RETRY_COUNT = 3;
  private static final int MAX_WAIT_TIME_IN_MS = 10000;

  /**
   * Runs every traversal concurrently and waits at most MAX_WAIT_TIME_IN_MS (10000 ms, 10 s) for
   * the whole batch. Returns an empty list on timeout or any failure, never a partial result; the
   * traversals still pending are then cancelled, so they are retried no more. An interrupt is kept
   * on the thread.
   */
  public static <T> List<List<T>> executeQueries(List<GraphTraversal<Vertex, T>> traversals) {
    List<CompletableFuture<List<T>>> futures = new ArrayList<>();
    int size = traversals.size();
    for (int i = 0; i < size; i++) {
      GraphTraversal<Vertex, T> traversal = traversals.get(i);

      // The supplier clones on every call, so a repeated call never reuses a traversal that an
      // earlier call already iterated.
      CompletableFuture<List<T>> future = AsyncUtil
          .withRetries(() -> traversal.asAdmin().clone().promise(Traversal::toList),
              MAX_RETRY_COUNT);
      futures.add(future);
    }
    CompletableFuture<List<List<T>>> allFutures = AsyncUtil.getAll(futures);

    List<List<T>> finalResults = new ArrayList<>();
    try {
      finalResults = allFutures.get(MAX_WAIT_TIME_IN_MS, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      if (ex instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      futures.forEach(future -> future.cancel(true));
      log.error("Encounter exception when invoking query batch", ex);
    }

    return finalResults;
  }
}
