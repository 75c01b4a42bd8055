package org.rennotia.client.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Helpers for AsyncGraphQueryInvocation's batches.
 */
final class AsyncUtil {

  private AsyncUtil() {
  }

  /**
   * Calls the supplier, and again after each failure, up to maxRetries more times. The future fails with
   * the last attempt's failure; once it is cancelled, no further attempt is made.
   */
  static <T> CompletableFuture<T> withRetries(Supplier<CompletableFuture<T>> supplier, int maxRetries) {
    CompletableFuture<T> result = new CompletableFuture<>();
    CompletableFuture<T> future = attempt(supplier);
    for (int i = 0; i < maxRetries; i++) {
      future = future.thenApply(CompletableFuture::completedFuture)
          .exceptionally(t -> result.isCancelled() ? CompletableFuture.failedFuture(t) : attempt(supplier))
          .thenCompose(Function.identity());
    }
    future.whenComplete((value, t) -> {
      if (t == null) {
        result.complete(value);
      } else {
        result.completeExceptionally(t);
      }
    });
    return result;
  }

  /**
   * Completes with every future's result, in the order of the list, or fails when any of them fails.
   */
  static <T> CompletableFuture<List<T>> getAll(List<CompletableFuture<T>> futures) {
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> {
      List<T> results = new ArrayList<>(futures.size());
      futures.forEach(f -> results.add(f.join()));
      return results;
    });
  }

  private static <T> CompletableFuture<T> attempt(Supplier<CompletableFuture<T>> supplier) {
    try {
      return supplier.get();
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }
}
