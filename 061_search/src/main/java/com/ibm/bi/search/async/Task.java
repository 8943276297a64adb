package com.ibm.bi.search.async;

import java.util.concurrent.Callable;

import javax.ws.rs.core.Response;

/**
 * All incoming requests to Search micro-service will be converted into Object of type {@code Task}.
 * All {@code Task}s will be executed asynchronously in {@code SearchExecutor}
 *
 */
public interface Task extends Callable<Response> {

    /**
     * The call to this method must return an enum that represents the task type <br>
     * {@code SearchExecutor} will use this information to submit the {@code Task} to the
     * appropriate thread pool.
     *
     * @return {@code Task.Type}
     */
    Type getType();

    /**
     * This enum defines types of a {@code Task}
     * <ul>
     * <li> Read Only Task: a {@code Task} that reads from appstore</li>
     * <li> Read Write Task: a {@code Task} that reads and writes to appstore</li>
     * <li> Long Duration Task: a {@code Task} that is expected to take long time to execute</li>
     * </ul>
     */
    enum Type {
        /**
         * Each constant needs its own pool in SearchExecutor. A constant without one makes submit
         * fail.
         */
        READ_ONLY, READ_WRITE, LONG_DURATION
    }

}
