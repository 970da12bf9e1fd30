/*
 * Carries a ServiceFault alongside a Future, so one object tells both how a task ended and which
 * fault goes with it. Every Future method passes straight to the wrapped future. The fault is set
 * once in the constructor, is not checked for null, and is only read back through getFault.
 */
package de.sydevia.mobile.android.smslib.services;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FaultAwareFuture<V> implements Future<V> {
    private final Future<V> future;
    /**
     * Independent of the future's state; a completed future still returns whatever fault it was
     * built with.
     */
    private final ServiceFault fault;

    public FaultAwareFuture(Future<V> future, ServiceFault fault) {
        this.future = future;
        this.fault = fault;
    }

    public ServiceFault getFault() {
        return this.fault;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return this.future.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.future.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }
}
