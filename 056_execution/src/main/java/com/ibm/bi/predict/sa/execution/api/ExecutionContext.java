/*
 * Extends Context with the suggested annotations and the original JSON request of an execution.
 * Until a setter is called, the getters return an empty set and an empty JSONObject rather than
 * null.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.data.Context;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.json.JSONObject;

public class ExecutionContext extends Context {

	private Set<SuggestedAnnotation> suggestedAnnotations = Collections.emptySet();
	
	private JSONObject originalRequest = new JSONObject();

	public void setSuggestedAnnotations(Set<SuggestedAnnotation> suggestedAnnotations) {
		this.suggestedAnnotations = suggestedAnnotations;
	}
	
	public Set<SuggestedAnnotation> suggestedAnnotations() {
		return suggestedAnnotations;
	}
	
	public void setOriginalRequest(JSONObject originalRequest) {
		this.originalRequest = originalRequest;
	}
	
	public JSONObject originalRequest() {
		return originalRequest;
	}
	
}
