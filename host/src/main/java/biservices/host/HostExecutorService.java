package biservices.host;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.ManagedExecutorService;

/**
 * Stand-in for the application server's managed executor service (JNDI {@code concurrent/biExecSvc}):
 * a plain thread pool that the host binds in JNDI.
 */
public class HostExecutorService extends ThreadPoolExecutor implements ManagedExecutorService {

    public HostExecutorService(int threads) {
        super(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        allowCoreThreadTimeOut(true);
    }
}
