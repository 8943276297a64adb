/*
 * Every Future method passes straight through to the wrapped future; only getOrThrowCause adds
 * behaviour. It blocks like get(), but where possible it turns a failure into the exception the
 * task itself threw. It logs the description at debug level first. Callers can then catch
 * application exceptions directly instead of unpacking ExecutionException.
 */
package com.ibm.bi.flipper.exec;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wraps a Future object to
 *  - add some description for logging pieces of work running async
 *  - provide a getOrThrowCause() method to unwrap exceptions executing the future's operation.
 *  This is useful where the operation throws application-level exceptions.
 */
public class FutureWrapper<V> implements Future<V>{


    private static final Logger LOG = LoggerFactory.getLogger(FutureWrapper.class);

    private Future<V> delegate;
    private String description;

    public FutureWrapper(Future<V> delegate, String description) {
        this.delegate= delegate;
        this.description= description;
    }
    /**
     * Both constructors store the delegate the same way. This overload is picked when the
     * argument's static type is ScheduledFuture.
     */
    public FutureWrapper(ScheduledFuture<V> delegate, String description) {
        this.delegate= delegate;
        this.description= description;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }
    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    public V getOrThrowCause() throws Exception {
        try {
            return delegate.get();
        }
        catch (InterruptedException e) {
            throw new Exception(e);
        }
        catch (ExecutionException e) {
            Throwable cause= e.getCause();
            LOG.debug("execution of callable {} threw exception {}", description, cause.getMessage());
            LOG.debug("exception details", cause);
            // An UpdateConflictException thrown inside the task, for example, reaches the caller
            // as itself. An Error cause leaves the ExecutionException to be rethrown.
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            throw e;
        }
        catch (Exception t) {
            LOG.debug("execution of callable {} threw throwable {}", description, t.getMessage());
            LOG.debug("exception details", t);
            throw t;
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }


}
