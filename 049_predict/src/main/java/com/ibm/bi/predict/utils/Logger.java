package com.ibm.bi.predict.utils;

import com.google.common.base.Stopwatch;

import java.util.function.Supplier;

import org.slf4j.Marker;

/**
 * Interface extending slf4j Logger which also adds convenient performance tracing methods.
 *
 */
public interface Logger extends org.slf4j.Logger {
	/**
	 * Start performance timing used by perfLog
	 */
	public void perfStart();

	/**
	 * Output a perf trace message with default log level of 'trace' containing elapsed time since perfStart is called
	 * 
	 * @param message
	 */
	void perfLog(String message);

	/**
	 * Output a perf trace message with default log level of 'info' containing elapsed time since perfStart is called
	 * 
	 * @param message
	 */
	void infoPerfLog(String message);

	/**
	 * Output a perf trace message with an argument containing elapsed time since perfStart is called
	 * 
	 * @param message
	 * @param argument
	 */
	void perfLog(String message, Object argument);

	/**
	 * Output a perf trace message at 'info' level with an argument containing elapsed time since perfStart is called
	 * 
	 * @param message
	 * @param arg
	 */
	void infoPerfLog(String message, Object arg);

	/**
	 * Helper method to perform perf tracing for a block of code.
	 * 
	 * @param block               The code to execute.
	 * @param descriptionFormat
	 */
	void perfBlock(Runnable block, String descriptionFormat);

	/**
	 * Stop performance timing used by perfLog
	 */
	void perfStop();

	/**
	 * Stops the timer started by perfStart, like perfStop(), but takes a message.
	 */
	void perfStop(String message);

	/**
	 * Reads the time of the timer used by the perf methods.
	 */
	long getTime();

	/**
	 * Exposes the timer used by the perf methods, so changes made through it affect later perf
	 * output.
	 */
	Stopwatch getTimer();

	/**
	 * 
	 * Sets level to trace and logs results of functional
	 * 
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void trace(Supplier<?> msgsup);

	/**
	 * 
	 * Sets level to trace If enabled for provided marker and logs results of functional
	 * 
	 * @param marker the marker data specific to this log statement
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void trace(Marker marker, Supplier<?> msgsup);

	/**
	 * Sets level to trace and logs results of functional interface based on a format string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 */
	void trace(String format, Supplier<?>... arguments);

	/**
	 * Sets level to trace If enabled for provided marker and logs results of functional interface based on a format
	 * string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 * @param marker the marker data specific to this log statement
	 */
	void trace(Marker marker, String format, Supplier<?>... arguments);

	/**
	 * 
	 * Sets level to debug and logs results of functional interface
	 * 
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void debug(Supplier<?> msgsup);

	/**
	 * 
	 * Sets level to debug If enabled for provided marker and logs results of functional interface
	 * 
	 * @param marker the marker data specific to this log statement
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void debug(Marker marker, Supplier<?> msgsup);

	/**
	 * Sets level to debug and logs results of functional interface based on a format string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 */
	void debug(String format, Supplier<?>... arguments);

	/**
	 * Sets level to debug If enabled for provided marker and logs results of functional interface based on a format
	 * string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 * @param marker the marker data specific to this log statement
	 */
	void debug(Marker marker, String format, Supplier<?>... arguments);

	/**
	 * 
	 * Sets level to info and logs results of functional
	 * 
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void info(Supplier<?> msgsup);

	/**
	 * 
	 * Sets level to info If enabled for provided marker and logs results of functional
	 * 
	 * @param marker the marker data specific to this log statement
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void info(Marker marker, Supplier<?> msgsup);

	/**
	 * Sets level to info and logs results of functional interface based on a format string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 */
	void info(String format, Supplier<?>... arguments);

	/**
	 * Sets level to info If enabled for provided marker and logs results of functional interface based on a format
	 * string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 * @param marker the marker data specific to this log statement
	 */
	void info(Marker marker, String format, Supplier<?>... arguments);

	/**
	 * 
	 * Sets level to warn and logs results of functional
	 * 
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void warn(Supplier<?> msgsup);

	/**
	 * 
	 * Sets level to warn and logs results and exception of functional
	 * 
	 * @param supplier a {@link java.util.function.Supplier Supplier} to a message
	 * @param exception a throwable to pass to logger
	 */
	void warn(Supplier<?> supplier, Throwable exception);

	/**
	 * 
	 * Sets level to warn If enabled for provided marker and logs results of functional
	 * 
	 * @param marker the marker data specific to this log statement
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void warn(Marker marker, Supplier<?> msgsup);

	/**
	 * Sets level to warn and logs results of functional interface based on a format string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 */
	void warn(String format, Supplier<?>... arguments);

	/**
	 * Sets level to warn If enabled for provided marker and logs results of functional interface based on a format
	 * string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 * @param marker the marker data specific to this log statement
	 */
	void warn(Marker marker, String format, Supplier<?>... arguments);

	/**
	 * 
	 * Sets level to error and logs results of functional
	 * 
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void error(Supplier<?> msgsup);

	/**
	 * 
	 * Sets level to error If enabled for provided marker and logs results of functional
	 * 
	 * @param marker the marker data specific to this log statement
	 * @param msgsup a {@link java.util.function.Supplier Supplier} to a message
	 */
	void error(Marker marker, Supplier<?> msgsup);

	/**
	 * Sets level to error and logs results of functional interface based on a format string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 */
	void error(String format, Supplier<?>... arguments);

	/**
	 * Sets level to error If enabled for provided marker and logs results of functional interface based on a format
	 * string
	 * 
	 * @param format the format string to use
	 * @param arguments a list of {@link java.util.function.Supplier Suppliers} to arguments for the format item
	 * @param marker the marker data specific to this log statement
	 */
	void error(Marker marker, String format, Supplier<?>... arguments);

}
