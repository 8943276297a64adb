/*
 * Catalogue of ready-made ConditionalResponse values. SUCCESS carries an empty list. Every other
 * entry wraps a single FailedAnnotationResponse that getFailedResponse builds from a failure type,
 * a response id, an action id and optional message parameters. Responses without a parameter are
 * static fields, created once when the class loads and then shared. Responses that need the
 * offending field name are methods that build a new response on each call.
 */
package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse.FailureType;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponseConstants;
import com.ibm.bi.predict.sa.execution.annotation.response.FailedAnnotationResponse;

import java.util.Arrays;
import java.util.Collections;

/**
 * A collection of standard {@link ConditionalResponse}s. Most of them have no
 * parameters, except for those whose message of a
 * {@link FailedAnnotationResponse} requires a field name parameter.
 */
public class ConditionalResponses {

	/**
	 * Private, so the class serves only as a holder of its static members.
	 */
	private ConditionalResponses() {
	}

	/**
	 * Success is signalled by an empty failure list.
	 */
	public static final ConditionalResponse SUCCESS = new ConditionalResponse(Collections.emptyList());

	/**
	 * The field name becomes the only message parameter. INVALID_FIELD,
	 * INVALID_DATA_RECORD_WARNING and VALUES_ABOVE_THRESHOLD follow the same pattern.
	 */
	public static final ConditionalResponse TOO_FEW_CATEGORIES(String issueField) {
		return getFailedResponse(
				FailureType.KEY_ERROR,
				ConditionalResponseConstants.RESPONSE_TOO_FEW_CATEGORIES,
				ConditionalResponseConstants.ACTION_TOO_FEW_CATEGORIES,
				issueField);
	}

	public static final ConditionalResponse TOO_FEW_RECORDS = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_TOO_FEW_RECORDS,
			ConditionalResponseConstants.ACTION_TOO_FEW_RECORDS);

	public static final ConditionalResponse INVALID_FIELD(String issueField) {
		return getFailedResponse(
				FailureType.KEY_ERROR,
				ConditionalResponseConstants.RESPONSE_INVALID_FIELD,
				ConditionalResponseConstants.ACTION_INVALID_FIELD,
				issueField);
	}

	/**
	 * Uses the same action id as INVALID_FIELD but a different response id and no parameters.
	 */
	public static final ConditionalResponse INVALID_FIELD_UNSPECIFIED() {
		return getFailedResponse(
				FailureType.KEY_ERROR,
				ConditionalResponseConstants.RESPONSE_INVALID_FIELD_UNSPECIFIED,
				ConditionalResponseConstants.ACTION_INVALID_FIELD);
	}

	public static final ConditionalResponse EMPTY_DATA_OBJECT = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_EMPTY_DATA_OBJECT,
			ConditionalResponseConstants.ACTION_EMPTY_DATA_OBJECT);

	public static final ConditionalResponse CLIPPED_DATA = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_CLIPPED_DATA,
			ConditionalResponseConstants.ACTION_CLIPPED_DATA);

	/**
	 * Uses KEY_WARN rather than KEY_ERROR. OUTPUT_REORDERED is the only other entry here that does
	 * so.
	 */
	public static final ConditionalResponse INVALID_DATA_RECORD_WARNING(
			String issueField) {
		return getFailedResponse(
				FailureType.KEY_WARN,
				ConditionalResponseConstants.RESPONSE_INVALID_DATA_RECORD_WARNING,
				ConditionalResponseConstants.ACTION_INVALID_DATA_RECORD_WARNING,
				issueField);
	}

	public static final ConditionalResponse FORECAST_SERVICE_INTERNAL_ERROR = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_FORECAST_INTERNAL_ERROR,
			ConditionalResponseConstants.ACTION_FORECAST_INTERNAL_ERROR);

	public static final ConditionalResponse FORECAST_SERVICE_NOMODEL_ERROR = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_FORECAST_NOMODEL_ERROR,
			ConditionalResponseConstants.ACTION_FORECAST_NOMODEL_ERROR);

	public static final ConditionalResponse FORECAST_SERVICE_IRREGULAR_DATA = getFailedResponse(
			FailureType.KEY_ERROR,
			ConditionalResponseConstants.RESPONSE_FORECAST_IRREGULAR_DATA,
			ConditionalResponseConstants.ACTION_FORECAST_IRREGULAR_DATA);

	public static final ConditionalResponse VALUES_ABOVE_THRESHOLD(String issueField) {
		return getFailedResponse(
				FailureType.KEY_ERROR,
				ConditionalResponseConstants.RESPONSE_VALUES_ABOVE_THRESHOLD,
				ConditionalResponseConstants.ACTION_VALUES_ABOVE_THRESHOLD,
				issueField);
	}

	public static final ConditionalResponse OUTPUT_REORDERED = getFailedResponse(
			FailureType.KEY_WARN,
			ConditionalResponseConstants.RESPONSE_OUTPUT_REORDERED,
			ConditionalResponseConstants.ACTION_OUTPUT_REORDERED);

	/**
	 * When called with no parameters, the varargs array is empty rather than null. The two
	 * constants enums contribute only their id() values. The method is public, so callers can also
	 * build failures from other constant combinations.
	 */
	public static ConditionalResponse getFailedResponse(FailureType key,
			ConditionalResponseConstants id,
			ConditionalResponseConstants action, String... parameters) {
		return new ConditionalResponse(Arrays.asList(FailedAnnotationResponse
				.withLongMessageParameters(key, id.id(), action.id(),
						parameters)));
	}
}
