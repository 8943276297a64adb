package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TimeSeriesMessages {

	private TimeSeriesMessages() {
		// Hidden
	}

	/**
	 * Returns the messages for the time series result. Currently there is no time series message so an empty list is returned.
	 *
	 * @param result value
	 * @param messageBundle
	 * @param locale
	 * @return time series mapped to short and long versions.
	 */
	public static List<Caption> getMessagesForTimeSeries(final AnnotationResult<?> result, MessageService.MessageBundle messageBundle, final Locale locale) {

		// The payload is still validated as for meaningful differences, although the output is
		// always an empty list.
		if ( !result.isEmpty() && !(result.getResult() instanceof List<?>) ) {
			throw MessagesGeneratorCommon.illegalArgument();
		}
		return Collections.emptyList();
	}
}
