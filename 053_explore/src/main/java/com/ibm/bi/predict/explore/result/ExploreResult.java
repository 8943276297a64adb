/*
 * Wraps the relationship results from an explore run, with their status and the explore context,
 * as a service response. The HTTP code comes from the status alone. The body is built by the
 * relationship serializer from this whole object and then stamped with a version field.
 */
package com.ibm.bi.predict.explore.result;

import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.relationship.RelationshipResultSerializer;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.service.PredictServiceResponse;

import java.util.List;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Result object for an Explore service request
 *
 */
public class ExploreResult extends ExecutionResult<List<RelationshipResult>> implements PredictServiceResponse {
	
	private static final String VERSION_KEY = "version";
	private static final String VERSION = "2";
	
	private final ExploreContext context;
	
	public ExploreResult(StatusCode status, List<RelationshipResult> content, ExploreContext context) {
		super(status, content);
		this.context = context;
	}
	
	@Override
	public HttpStatusCode getResponseCode() {
		// Only FAILURE maps to the error code, so every other status value reports success.
		return getStatus() == StatusCode.FAILURE ?
				HttpStatusCode.ERROR : HttpStatusCode.SUCCESS;
	}
	
	@Override
	public JSONObject getResponseBody() throws JSONException {
		JSONObject responseBody = getNodesDataset();
		responseBody.put(VERSION_KEY, VERSION);
		return responseBody;
	}
	
	public ExploreContext getContext() {
		return context;
	}
	
	public JSONObject getNodesDataset() throws JSONException {
		return RelationshipResultSerializer.getNodesDataset(this);
	}
	
}
