/*
 * Wraps each slf4j logger in a PredictLogger that adds per-thread performance timing and messages
 * built only when needed. Plain logging calls go through slf4j's LoggerWrapper. The perf methods
 * share one stopwatch per thread: perfStart resets and starts it, perfLog and infoPerfLog append
 * the milliseconds elapsed so far, and perfStop halts it. Every Supplier overload checks the level
 * first and calls its suppliers only when the message will be written.
 */
package com.ibm.bi.predict.utils;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.ext.LoggerWrapper;

import com.google.common.base.Stopwatch;

/**
 * Hands out the Predict {@link Logger}: an slf4j logger with the performance tracing methods added.
 */
public final class PredictLoggerFactory {

    private PredictLoggerFactory() {
    }

    /**
     * Each call makes a new wrapper, so loggers from separate calls never share perf timers.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new PredictLogger(LoggerFactory.getLogger(clazz));
    }

    /**
     * Delegates logging to slf4j (the plain logging methods through slf4j's LoggerWrapper). Loggers are shared by the threads that serve requests, so each thread
     * has its own perf timer.
     */
    private static final class PredictLogger extends LoggerWrapper implements Logger {

        /**
         * Kept beside the wrapped logger so that the added methods can log straight to it.
         */
        private final org.slf4j.Logger delegate;
        /**
         * Each thread gets its own stopwatch, created unstarted on first use, so timing on one
         * request thread cannot disturb another; the stopwatch lives as long as the thread, so a
         * pooled thread finds whatever state its last task left.
         */
        private final ThreadLocal<Stopwatch> timer = ThreadLocal.withInitial(Stopwatch::createUnstarted);

        PredictLogger(org.slf4j.Logger delegate) {
            // LoggerWrapper takes this class name as the caller boundary, so the reported log
            // location points past the wrapper.
            super(delegate, PredictLogger.class.getName());
            this.delegate = delegate;
        }

        /**
         * Calls the suppliers in order and collects their results as format arguments; it runs
         * only after a level check.
         */
        private static Object[] values(Supplier<?>... arguments) {
            Object[] values = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                values[i] = arguments[i].get();
            }
            return values;
        }

        /**
         * For example, "fit done" after 120 ms becomes "fit done [120 ms]".
         */
        private String elapsed(String message) {
            return message + " [" + getTime() + " ms]";
        }

        @Override
        public void perfStart() {
            // reset clears the time of an earlier measurement on this thread and also stops the
            // stopwatch, which matters because Guava's start throws on a running stopwatch.
            timer.get().reset().start();
        }

        @Override
        public void perfLog(String message) {
            // The stopwatch keeps running, so repeated perfLog calls report growing times from the
            // same start.
            if (delegate.isTraceEnabled()) {
                delegate.trace(elapsed(message));
            }
        }

        @Override
        public void infoPerfLog(String message) {
            if (delegate.isInfoEnabled()) {
                delegate.info(elapsed(message));
            }
        }

        @Override
        public void perfLog(String message, Object argument) {
            if (delegate.isTraceEnabled()) {
                delegate.trace(elapsed(message), argument);
            }
        }

        @Override
        public void infoPerfLog(String message, Object arg) {
            if (delegate.isInfoEnabled()) {
                delegate.info(elapsed(message), arg);
            }
        }

        @Override
        public void perfBlock(Runnable block, String descriptionFormat) {
            // Uses its own stopwatch, not the thread's, so timing a block leaves a running
            // perfStart measurement untouched; if the block throws, nothing is logged.
            Stopwatch blockTimer = Stopwatch.createStarted();
            block.run();
            // The elapsed milliseconds fill the first {} of the combined format, so a placeholder
            // inside descriptionFormat would take them instead.
            delegate.trace(descriptionFormat + " [{} ms]", blockTimer.elapsed(TimeUnit.MILLISECONDS));
        }

        @Override
        public void perfStop() {
            Stopwatch stopwatch = timer.get();
            // Guava's stop throws when the stopwatch is not running, so a second perfStop, or one
            // without perfStart, does nothing.
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
        }

        @Override
        public void perfStop(String message) {
            // Stops first, so the logged time is final and later getTime calls return the same
            // value.
            perfStop();
            perfLog(message);
        }

        @Override
        public long getTime() {
            // Gives whole milliseconds, whether running or stopped; before any perfStart on this
            // thread it is 0.
            return timer.get().elapsed(TimeUnit.MILLISECONDS);
        }

        @Override
        public Stopwatch getTimer() {
            return timer.get();
        }

        @Override
        public void trace(Supplier<?> msgsup) {
            if (delegate.isTraceEnabled()) {
                // String.valueOf turns a null from the supplier into "null" instead of failing.
                delegate.trace(String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void trace(Marker marker, Supplier<?> msgsup) {
            // The marker-aware level check decides, so filters keyed on the marker apply.
            if (delegate.isTraceEnabled(marker)) {
                delegate.trace(marker, String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void trace(String format, Supplier<?>... arguments) {
            if (delegate.isTraceEnabled()) {
                delegate.trace(format, values(arguments));
            }
        }

        @Override
        public void trace(Marker marker, String format, Supplier<?>... arguments) {
            if (delegate.isTraceEnabled(marker)) {
                delegate.trace(marker, format, values(arguments));
            }
        }

        @Override
        public void debug(Supplier<?> msgsup) {
            if (delegate.isDebugEnabled()) {
                delegate.debug(String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void debug(Marker marker, Supplier<?> msgsup) {
            if (delegate.isDebugEnabled(marker)) {
                delegate.debug(marker, String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void debug(String format, Supplier<?>... arguments) {
            if (delegate.isDebugEnabled()) {
                delegate.debug(format, values(arguments));
            }
        }

        @Override
        public void debug(Marker marker, String format, Supplier<?>... arguments) {
            if (delegate.isDebugEnabled(marker)) {
                delegate.debug(marker, format, values(arguments));
            }
        }

        @Override
        public void info(Supplier<?> msgsup) {
            if (delegate.isInfoEnabled()) {
                delegate.info(String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void info(Marker marker, Supplier<?> msgsup) {
            if (delegate.isInfoEnabled(marker)) {
                delegate.info(marker, String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void info(String format, Supplier<?>... arguments) {
            if (delegate.isInfoEnabled()) {
                delegate.info(format, values(arguments));
            }
        }

        @Override
        public void info(Marker marker, String format, Supplier<?>... arguments) {
            if (delegate.isInfoEnabled(marker)) {
                delegate.info(marker, format, values(arguments));
            }
        }

        @Override
        public void warn(Supplier<?> msgsup) {
            if (delegate.isWarnEnabled()) {
                delegate.warn(String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void warn(Marker marker, Supplier<?> msgsup) {
            if (delegate.isWarnEnabled(marker)) {
                delegate.warn(marker, String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void warn(String format, Supplier<?>... arguments) {
            if (delegate.isWarnEnabled()) {
                delegate.warn(format, values(arguments));
            }
        }

        @Override
        public void warn(Marker marker, String format, Supplier<?>... arguments) {
            if (delegate.isWarnEnabled(marker)) {
                delegate.warn(marker, format, values(arguments));
            }
        }

        @Override
        public void warn(Supplier<?> supplier, Throwable exception) {
            if (delegate.isWarnEnabled()) {
                // The exception goes in slf4j's throwable position, so its stack trace is logged
                // with the message.
                delegate.warn(String.valueOf(supplier.get()), exception);
            }
        }

        @Override
        public void error(Supplier<?> msgsup) {
            if (delegate.isErrorEnabled()) {
                delegate.error(String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void error(Marker marker, Supplier<?> msgsup) {
            if (delegate.isErrorEnabled(marker)) {
                delegate.error(marker, String.valueOf(msgsup.get()));
            }
        }

        @Override
        public void error(String format, Supplier<?>... arguments) {
            if (delegate.isErrorEnabled()) {
                delegate.error(format, values(arguments));
            }
        }

        @Override
        public void error(Marker marker, String format, Supplier<?>... arguments) {
            if (delegate.isErrorEnabled(marker)) {
                delegate.error(marker, format, values(arguments));
            }
        }
    }
}
