/*
 * Holds the outcome of one task run: its state, parameters, a message, an optional Throwable,
 * start and end offsets in milliseconds from the run start, and a small thread index. Instances
 * are built only through makeSuccess and makeError and never change afterwards. Accessors turn the
 * millisecond offsets into seconds for output, and the natural ordering by start then end time
 * drives the trace file.
 */
package com.ibm.bi.predict.testharness;

/**
 * Stores information about the result of executing a test harness task.
 *
 */
class TaskResult implements Comparable<TaskResult> {

    public enum State {success, timeout, exception, oom}

    public static State[] states() {
        return State.values();
    }
        private final State state;
        private final TaskParameters parameters;
        private final String message;
        private final Throwable error;
        /**
         * Milliseconds measured from the harness's overall start, not wall-clock time.
         */
        private final long timeStart;
        private final long timeEnd;
    private final int threadIndex;

    @Override
    public int compareTo(TaskResult o) {
        // Earlier start sorts first; on equal starts the earlier end wins, and only then are hash
        // codes compared.
        if (timeStart != o.timeStart) {
            return (int) (timeStart - o.timeStart);
        } else if (timeEnd != o.timeEnd) {
            // Start is equal
            return (int) (timeEnd - o.timeEnd);
        }
        return this.hashCode() - o.hashCode();
    }

    public int thread() {
        return threadIndex;
    }

    public static TaskResult makeSuccess(long startTime, long endTime, int threadIndex, TaskParameters parameters, String message) {
        return new TaskResult(State.success, parameters, startTime, endTime, threadIndex, message, null);
    }

    public static TaskResult makeError(long startTime, long endTime, int threadIndex, TaskParameters parameters, Throwable e) {
        // OutOfMemoryError is recorded as oom; every other Throwable becomes exception.
        if (e instanceof OutOfMemoryError) {
            return new TaskResult(State.oom, parameters, startTime, endTime, threadIndex, e.getMessage(), e);
        }
        return new TaskResult(State.exception, parameters, startTime, endTime, threadIndex, e.getMessage(), e);
    }

    private TaskResult(State state, TaskParameters parameters, long startTime, long endTime, int threadIndex, String message, Throwable error) {
        this.state = state;
        this.parameters = parameters;
        this.timeStart = startTime;
        this.timeEnd = endTime;
        this.threadIndex = threadIndex;
        // A null message is replaced by the error's toString, so a failure thrown without a
        // message still shows its exception class in the trace.
        this.message = message != null ? message : error.toString();
        this.error = error;
    }

    /**
     * Offsets of 1500 and 4000 ms give 2.5 seconds.
     */
    public double timeInSeconds() {
        return (timeEnd - timeStart) / 1000.0;
    }

    public State state() {
        return state;
    }

    public Throwable error() {
        return error;
    }

    public double timeStart() {
        return timeStart / 1000.0;
    }

    public double timeEnd() {
        return timeEnd / 1000.0;
    }

    public double totalTime() {
        return timeEnd() - timeStart();
    }

    public String message() {
        return message;
    }

    public TaskParameters parameters() {
        return parameters;
    }
}
