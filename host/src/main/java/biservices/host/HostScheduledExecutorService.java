/*
 * Runs a task on a plain scheduled thread pool at the times a Trigger gives, as a chain of
 * one-shot schedules: each run, or skipped run, asks the trigger for the following time and
 * schedules one more one-shot task. One TriggerFuture handle is shared by every link of the chain;
 * it holds the future of the latest link and a cancelled flag that each link checks before it runs
 * or schedules the next. The caller gets that handle, so get, getDelay and cancel act on the
 * latest link. A Run records each finished execution and goes back to the trigger as the last
 * execution.
 */
package biservices.host;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.enterprise.concurrent.LastExecution;
import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.Trigger;

/**
 * Stand-in for the application server's managed scheduled executor service (JNDI
 * {@code concurrent/biScheduledExecSvc}): a plain scheduled thread pool; a {@link Trigger} runs its task
 * at each time it gives until it gives none.
 */
public class HostScheduledExecutorService extends ScheduledThreadPoolExecutor implements ManagedScheduledExecutorService {

    public HostScheduledExecutorService(int threads) {
        super(threads);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, Trigger trigger) {
        return schedule(() -> { command.run(); return null; }, trigger);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, Trigger trigger) {
        // The first time is asked with no last execution and now as the scheduled time.
        return scheduleNext(callable, trigger, null, new Date(), new TriggerFuture<>());
    }

    private <V> ScheduledFuture<V> scheduleNext(Callable<V> callable, Trigger trigger, LastExecution last, Date scheduled, TriggerFuture<V> handle) {
        Date next = trigger.getNextRunTime(last, scheduled);
        // When the trigger gives no first time the caller gets null, not a handle; later links
        // ignore this return value.
        if (next == null || handle.cancelled) {
            return null;
        }
        // A time already past runs at once: a time 2000 ms ago gives max(0, -2000) = 0.
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        ScheduledFuture<V> prev = handle.current.get();
        // The compare-and-set in set, with its cancelled check after it, cancels a link published
        // while cancel was running, so no run follows a cancel.
        handle.set(prev, schedule(() -> {
            if (handle.cancelled) {
                return null;
            }
            // A skipped run keeps the previous last execution and takes the skipped time as the
            // next scheduled time.
            if (trigger.skipRun(last, next)) {
                scheduleNext(callable, trigger, last, next, handle);
                return null;
            }
            Date start = new Date();
            // An exception from the callable ends the chain, since the next link is scheduled only
            // after call returns.
            V result = callable.call();
            Date end = new Date();
            scheduleNext(callable, trigger, new Run(next, start, end, result), next, handle);
            return result;
        }, delay, TimeUnit.MILLISECONDS));
        return handle;
    }

    private static final class TriggerFuture<V> implements ScheduledFuture<V> {
        private final AtomicReference<ScheduledFuture<V>> current = new AtomicReference<>();
        private volatile boolean cancelled;

        void set(ScheduledFuture<V> prev, ScheduledFuture<V> next) {
            if (current.compareAndSet(prev, next) && cancelled) {
                next.cancel(false);
            }
        }

        @Override public boolean cancel(boolean mayInterrupt) {
            boolean first = !cancelled;
            // The flag is set before the current link is cancelled, so a link being scheduled at
            // the same time sees it; only the first call returns true.
            cancelled = true;
            current.get().cancel(mayInterrupt);
            return first;
        }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public boolean isDone() { return cancelled || current.get().isDone(); }
        @Override public V get() throws InterruptedException, ExecutionException { return current.get().get(); }
        @Override public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException { return current.get().get(timeout, unit); }
        @Override public long getDelay(TimeUnit unit) { return current.get().getDelay(unit); }
        @Override public int compareTo(Delayed other) { return current.get().compareTo(other); }
    }

    private static final class Run implements LastExecution {
        private final Date scheduled, start, end;
        private final Object result;

        Run(Date scheduled, Date start, Date end, Object result) {
            this.scheduled = scheduled;
            this.start = start;
            this.end = end;
            this.result = result;
        }

        @Override public String getIdentityName() { return null; }
        @Override public Object getResult() { return result; }
        @Override public Date getScheduledStart() { return scheduled; }
        @Override public Date getRunStart() { return start; }
        @Override public Date getRunEnd() { return end; }
    }
}
