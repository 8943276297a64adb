package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.api.DataRowAdapter;

/**
 * Row validator for {@link Annotation} objects.
 * 
 */
@FunctionalInterface
public interface DataRowValidator {
	/**
	 * Validates a data row.
	 * 
	 * @param dataRow
	 *            Data row to validate
	 * 
	 * @return Conditional response with status and response codes.
	 */
	ConditionalResponse validateDataRow(DataRowAdapter dataRow);

	/**
	 * Returns the invalid data row handling strategy, defaults to
	 * {@link InvalidDataRowHandlingStrategy#CONTINUE_EXECUTION}.
	 * 
	 * @return {@link InvalidDataRowHandlingStrategy}
	 */
	default InvalidDataRowHandlingStrategy getInvalidDataRowHandlingStrategy() {
		// Invalid rows are discarded and the calculation goes on. Override to return
		// ABORT_EXECUTION to stop instead.
		return InvalidDataRowHandlingStrategy.CONTINUE_EXECUTION;
	}

}
