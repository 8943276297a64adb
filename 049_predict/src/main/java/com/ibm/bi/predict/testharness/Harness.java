package com.ibm.bi.predict.testharness;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ibm.bi.predict.utils.EnvironmentInfo;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * Defines a test harness that can be used for concurrency, enterprise and other forms of testing.
 * The harness can run multiple steps, each of which can have a different number of concurrent users.
 *
 */
public class Harness {

    private static final Logger logger =
            PredictLoggerFactory.getLogger(Harness.class);
    /**
     * Applies to each user's future separately, so a step with several users can wait longer than
     * an hour in total. 3,600,000 ms fits in an int.
     */
    private static final int MAX_MILLIS_TO_WAIT_FOR_USER_COMPLETION = (int) TimeUnit.HOURS.toMillis(1);

    /**
     * Controls which statistics columns are written: the base columns, plus spread figures for
     * medium, plus machine figures for all.
     */
    public enum StatsDetail {
        minimal, medium, all
    }

    private final ExecutorService executorService;
    private final OutputWriter outputWriter;
    private final List<List<User>> steps = new ArrayList<>();
    private int totalTasks;
    private Map<String, Integer> threadIndex;
    private int numCompleted;
    private int numFailures;
    private long overallStart;
    private EnvironmentInfo environment;
    private StatsDetail detail = StatsDetail.medium;

    /**
     * Creates a new test harness.
     * @param name A name used to label the results.
     * @param outputPath The path for output (a directory, run name will be appended).
     *                   The path must exist.
     */
    public Harness(String name, Path outputPath) {
        // Unbounded pool: every user in a step gets its own thread, so all users of the step run
        // at once.
        executorService = Executors.newCachedThreadPool();
        outputWriter = new OutputWriter(name, outputPath);
        // Throws IllegalArgumentException when the directory is missing, is not a directory or
        // cannot be written.
        validatePath(outputPath);
    }

    /**
     * Creates a new test harness.
     * @param name A name used to label the results.
     * @param outputPath The path for output (a directory, run name will be appended).
     *                   The path must exist.
     * @param numThreads The number of threads to employ in the service
     */
    public Harness(String name, Path outputPath, int numThreads) {
        // With fewer threads than users in a step, the extra users queue until a thread frees up,
        // so real concurrency is capped at numThreads.
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        executorService = Executors.newFixedThreadPool(numThreads, r -> {
            Thread thread = defaultFactory.newThread(r);
            thread.setDaemon(true);
            return thread;
        });
        outputWriter = new OutputWriter(name, outputPath);
        validatePath(outputPath);
    }

    /**
     * Defines a new step in the execution plan for the harness.
     * @param user Defines a user workload that can be repeated
     * @param numUsers Defines the number of concurrent users.
     * @return Returns the current harness object to support a fluent interface.
     */
    public Harness addStep(User user, int numUsers) {
        // The same User instance is repeated numUsers times, and each copy runs its tasks
        // separately. Zero gives an empty step; a negative count throws IllegalArgumentException.
        List<User> users = Collections.nCopies(numUsers, user);
        steps.add(users);
        return this;
    }

    /**
     * Adds numUsersToAdd users to the first step, creating that step
     * if no step has been defined yet.
     */
    public Harness addUsers(User user, int numUsersToAdd) {
        List<User> users = Collections.nCopies(numUsersToAdd, user);
        if (steps.isEmpty()) {
            steps.add(users);
        } else {
            // Copied into a new list because the existing first step may be the fixed-size list
            // from nCopies.
            steps.set(0, Lists.newArrayList(Iterables.concat(steps.get(0), users)));
        }
        return this;
    }

    public Harness outputDetail(StatsDetail detail) {
        this.detail = detail;
        return this;
    }

    /**
     * Runs the tests, generating any necessary output along the way
     */
    public void run() {

        // Counters are reset here so the harness can run more than once. totalTasks must be set
        // before any task reports completion.
        totalTasks = totalNumberOfTasks();
        numCompleted = 0;
        numFailures = 0;
        threadIndex = new ConcurrentHashMap<>();
        environment = new EnvironmentInfo();

        logger.info("Starting {} steps", steps.size());

        // All task start and end times are stored as offsets from this instant.
        overallStart = System.currentTimeMillis();

        List<List<TaskResult>> userResults = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            List<User> users = steps.get(i);
            int numConcurrentUsers = users.size();
            List<Future<List<TaskResult>>> futures = startPerUserTasks(users);
            logger.info("Submitted tasks for step: {}", i + 1);
            // The next step is submitted only after every user of this step has finished or the
            // wait has failed.
            List<List<TaskResult>> results = waitForUserTaskCompletion(futures);
            logger.info("Tasks completed for step: {}", i + 1);
            // A null result means a wait in this step failed, was interrupted or timed out, and
            // the whole step is left out of the report.
            if (results != null) {
                // Update the result parameters to add in information about the step
                results.forEach(list -> list.forEach(r -> r.parameters().content.put("numUsers", numConcurrentUsers)));
                userResults.addAll(results);
            }
        }

        logger.info("Tasks completed");
        environment.setEndStatus();
        reportResults(userResults);

        // Counted after the report is written. Until run() returns, numFailures() gives the
        // previous run's value, or 0.
        numFailures = (int) userResults.stream().flatMap(Collection::stream).filter(r -> r.state() != TaskResult.State.success).count();

    }

    public int numFailures() {
        return numFailures;
    }

    private void reportResults(List<List<TaskResult>> userResults) {
        int overallTimeInMillis = (int) (System.currentTimeMillis() - overallStart);
        outputWriter.write(userResults, overallTimeInMillis, detail, environment);
    }

    /**
     * Returns null on the first failed wait, and the futures after it are not waited for.
     */
    private List<List<TaskResult>> waitForUserTaskCompletion(List<Future<List<TaskResult>>> futures) {
        List<List<TaskResult>> userResults = new ArrayList<>();
        for (Future<List<TaskResult>> future : futures) {
            try {
                List<TaskResult> lists = future.get(MAX_MILLIS_TO_WAIT_FOR_USER_COMPLETION, TimeUnit.MILLISECONDS);
                userResults.add(lists);
            } catch (InterruptedException e) {
                logger.error("Unexpected interruption. Reason: " + e.getMessage(), e);
                return null;
            } catch (ExecutionException e) {
                logger.error("Exception should have been handled earlier. Reason: " + e.getMessage(), e);
                return null;
            } catch (TimeoutException e) {
                logger.warn("Timeout for user tasks", e);
                return null;
            } catch (Throwable e) {
                logger.warn("Caught unknown exception. Reason: " + e.getMessage(), e);
                return null;
            }
        }
        return userResults;
    }

    private List<Future<List<TaskResult>>> startPerUserTasks(List<User> users) {
        List<Future<List<TaskResult>>> futures = new ArrayList<>();
        for (User user : users) {
            Future<List<TaskResult>> userFuture = executorService.submit(() -> performUserTasks(user));
            futures.add(userFuture);
        }
        return futures;
    }

    private List<TaskResult> performUserTasks(User user) {
        List<TaskResult> userResults = new ArrayList<>();
        for (User.Task task : user.tasks()) {
            Function<TaskParameters, String> action = task.action;
            TaskParameters parameters = task.parameters;
            userResults.add(runSingleTask(action, parameters));
            reportCompletion();
        }
        return userResults;
    }

    private TaskResult runSingleTask(Function<TaskParameters, String> action, TaskParameters parameters) {
        // Numbers each thread in the order it is first seen, starting at 1, so the trace shows
        // which thread ran a task.
        int threadIdx;
        synchronized (threadIndex) {
            threadIdx = threadIndex.computeIfAbsent(Thread.currentThread().getName(), t -> threadIndex.size() + 1);
        }
        long start = System.currentTimeMillis();
        // Any Throwable, including OutOfMemoryError, becomes a failed result instead of stopping
        // the user's remaining tasks.
        try {
            String message = action.apply(parameters);
            return TaskResult.makeSuccess(
                    start - overallStart,
                    System.currentTimeMillis() - overallStart,
                    threadIdx,
                    parameters,
                    message
            );
        } catch (Throwable e) {
            return TaskResult.makeError(
                    start - overallStart,
                    System.currentTimeMillis() - overallStart,
                    threadIdx,
                    parameters,
                    e
            );
        }
    }

    // Called concurrently from the user tasks
    private synchronized void reportCompletion() {
        // Logs only when the integer percentage changes. With 200 tasks, the 2nd completion moves
        // 0% to 1% and is logged only after 60 s have passed, while the 20th reaches 10% and is
        // always logged. This runs only after a task finishes, so totalTasks is at least 1.
        int lastPercent = 100 * numCompleted / totalTasks;
        numCompleted++;
        int currentPercent = 100 * numCompleted / totalTasks;
        if (currentPercent == lastPercent) {
            return;
        }

        int elapsed = (int) (System.currentTimeMillis() - overallStart);
        if (currentPercent % 10 == 0 || elapsed > 60_000) {
            logger.info("Completed " + currentPercent + "% of tasks");
        }
    }

    /**
     * Counts the tasks of every user copy in every step, so a User with 3 tasks added with 4 users
     * contributes 12.
     */
    private int totalNumberOfTasks() {
        return steps.stream()
                .flatMap(Collection::stream)
                .mapToInt(u -> u.tasks().size())
                .sum();
    }

    private void validatePath(Path outputPath) {
        if (!outputPath.toFile().exists()) {
            String message = "Output directory does not exist: " + outputPath.toAbsolutePath();
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
        if (!outputPath.toFile().isDirectory()) {
            String message = "Output directory is not a directory: " + outputPath.toAbsolutePath();
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
        if (!outputPath.toFile().canWrite()) {
            String message = "Output directory cannot be written to: " + outputPath.toAbsolutePath();
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
    }
}
