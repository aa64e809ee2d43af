/*
 * Keeps one callback per run id so that a thread waiting on a run can receive its result, its
 * error and its worker-count changes from other threads. await registers a fresh callback, and
 * unawait removes it. The complete, error and counter methods look the id up and do nothing when
 * it is absent, so updates sent before await or after unawait are dropped silently.
 */
package com.norlelio.task;

import com.norlelio.task.api.RestApiResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AwaitedRunCache {


    private final ConcurrentHashMap<Long, AwaitedRunCallback> cache = new ConcurrentHashMap<>();

    public int getSize() {
        return cache.size();
    }

    public AwaitedRunCallback await(Long id) {
        AwaitedRunCallback awaitedRunCallback = new AwaitedRunCallback();
        // putIfAbsent does the check and the insert as one atomic step, so two concurrent awaits
        // on the same id cannot both succeed.
        if (cache.putIfAbsent(id, awaitedRunCallback) != null) {
            throw new IllegalStateException("Attempting to await a duplicated run.");
        }
        return awaitedRunCallback;
    }

    public void unawait(Long id) {
        cache.remove(id);
    }

    public void complete(Long id, String content, String contentType, Map<String, String> headers, Integer statusCode) {
        AwaitedRunCallback awaitedRunCallback = cache.get(id);
        if (awaitedRunCallback != null) {
            awaitedRunCallback.complete(new RestApiResponse(content, contentType, headers, statusCode));
        }
    }

    public void completeExceptionally(Long id, String message) {
        AwaitedRunCallback awaitedRunCallback = cache.get(id);
        if (awaitedRunCallback != null) {
            awaitedRunCallback.completeExceptionally(message);
        }
    }

    public void decrementActiveWorkers(Long id) {
        AwaitedRunCallback awaitedRunCallback = cache.get(id);
        if (awaitedRunCallback != null) {
            awaitedRunCallback.decrementActiveWorkersCount();
        }
    }

    public void incrementActiveWorkers(Long id) {
        AwaitedRunCallback awaitedRunCallback = cache.get(id);
        if (awaitedRunCallback != null) {
            awaitedRunCallback.incrementActiveWorkersCount();
        }
    }

}
