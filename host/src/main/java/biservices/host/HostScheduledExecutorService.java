package biservices.host;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
        return scheduleNext(callable, trigger, null, new Date());
    }

    private <V> ScheduledFuture<V> scheduleNext(Callable<V> callable, Trigger trigger, LastExecution last, Date scheduled) {
        Date next = trigger.getNextRunTime(last, scheduled);
        if (next == null) {
            return null;
        }
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        return schedule(() -> {
            if (trigger.skipRun(last, next)) {
                scheduleNext(callable, trigger, last, next);
                return null;
            }
            Date start = new Date();
            V result = callable.call();
            Date end = new Date();
            scheduleNext(callable, trigger, new Run(next, start, end, result), next);
            return result;
        }, delay, TimeUnit.MILLISECONDS);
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
