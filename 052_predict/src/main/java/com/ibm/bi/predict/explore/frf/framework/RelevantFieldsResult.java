/*
 * Adds JSON output to an ExecutionResult of RelevantFields by delegating to
 * RelevantFieldsResultSerializer.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.explore.frf.framework.serialization.RelevantFieldsResultSerializer;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.PredictServiceResponse;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public abstract class RelevantFieldsResult extends ExecutionResult<RelevantFields> implements PredictServiceResponse {
	public RelevantFieldsResult(StatusCode status, RelevantFields content) {
		super(status, content);
	}

	public JSONObject toJSON() {
		try {
			return RelevantFieldsResultSerializer.serialize(this);
		} catch (JSONException e) {
			// The checked JSONException is wrapped in an unchecked exception, so toJSON callers do
			// not declare it.
			throw new RuntimeException("Error creating JSON for RelevantFieldsResult", e);
		}
	}
}
