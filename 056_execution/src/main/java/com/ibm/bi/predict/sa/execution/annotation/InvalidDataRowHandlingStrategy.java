package com.ibm.bi.predict.sa.execution.annotation;

/**
 * Defines how to handle invalid data rows detected by a
 * {@link DataRowValidator}.
 */
public enum InvalidDataRowHandlingStrategy {
	/**
	 * Abort the execution of the algorithm if an invalid data row occurred.
	 */
	ABORT_EXECUTION,

	/**
	 * Discard the data row the validator indicated as invalid, but continue with
	 * the statistics calculation itself.
	 */
	CONTINUE_EXECUTION;
}
