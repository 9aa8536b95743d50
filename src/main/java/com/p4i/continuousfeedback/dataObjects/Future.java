/*
 * Lets a caller block on an asynchronous SDK call: get waits on a single-count latch that either
 * handler releases, then returns the stored result or throws for a stored fault.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handed to the SDK as its callback and returned to the caller: completed by the SDK's response,
 * or failed by its fault.
 */
public class Future<T> implements java.util.concurrent.Future<T>, AsyncCallback<T> {
    /**
     * Counts down once; the writes to result or fault made before countDown are visible to any
     * thread returning from await.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private BackendlessFault fault;

    @Override
    public void handleResponse(T response) {
        result = response;
        done.countDown();
    }

    @Override
    public void handleFault(BackendlessFault fault) {
        this.fault = fault;
        done.countDown();
    }

    /**
     * Cancellation is not supported: this never stops the call, and isDone depends only on the
     * latch.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit))
            throw new TimeoutException();
        return outcome();
    }

    /**
     * A recorded fault takes precedence over any result; its message becomes the
     * ExecutionException message, with no cause attached.
     */
    private T outcome() throws ExecutionException {
        if (fault != null)
            throw new ExecutionException(fault.getMessage(), null);
        return result;
    }
}
