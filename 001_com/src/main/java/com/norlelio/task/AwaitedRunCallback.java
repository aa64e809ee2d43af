/*
 * Holds the outcome of one awaited run as a future, together with a count of the workers currently
 * active on it. The complete methods settle the future, and get blocks the waiting thread until a
 * result arrives or the timeout expires.
 */
package com.norlelio.task;

import com.norlelio.task.api.RestApiResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class AwaitedRunCallback {

    private final AtomicInteger activeWorkersCounter = new AtomicInteger(0);
    private final CompletableFuture<RestApiResponse> resultFuture = new CompletableFuture<>();

    public Integer getActiveWorkersCount() {
        return activeWorkersCounter.get();
    }

    /**
     * Returns the live counter rather than a copy of its value, so callers can change it directly.
     */
    public AtomicInteger getActiveWorkersCounter() {
        return activeWorkersCounter;
    }

    public CompletableFuture<RestApiResponse> getResultFuture() {
        return resultFuture;
    }

    public void complete(RestApiResponse restApiResponse) {
        // CompletableFuture keeps only the first completion, so later complete or
        // completeExceptionally calls have no effect.
        resultFuture.complete(restApiResponse);
    }

    public void completeExceptionally(String message) {
        // The waiter's get then throws ExecutionException, and this RuntimeException carrying the
        // message is its cause.
        resultFuture.completeExceptionally(new RuntimeException(message));
    }

    public void decrementActiveWorkersCount() {
        activeWorkersCounter.decrementAndGet();
    }

    public RestApiResponse get(int timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return resultFuture.get(timeout, timeUnit);
    }

    public void incrementActiveWorkersCount() {
        activeWorkersCounter.incrementAndGet();
    }

}
