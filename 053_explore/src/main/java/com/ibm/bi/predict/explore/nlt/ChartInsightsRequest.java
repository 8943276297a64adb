/*
 * Wraps the raw request JSON and its locale, both of which the constructor rejects when null. Data
 * comes either from a single "data" object or from the indexed "dataset" array, and parameters
 * come either from a single "params" object or from a "params" array. The three flags and counts
 * tell a caller which form the request uses.
 */
package com.ibm.bi.predict.explore.nlt;

import com.ibm.bi.predict.dataaccess.json.JsonHelpers;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * Basic interface to the static parts of a particular request.
 * Provides an interface for getting specific properties as objects.
 */
public class ChartInsightsRequest {
	private JSONObject request;
	private Locale locale;
	
	public ChartInsightsRequest(final JSONObject request, final Locale locale) {
		this.request = Objects.requireNonNull(request);
		this.locale = Objects.requireNonNull(locale);
	}

	/**
	 * Return entire request JSON.
	 */
	public JSONObject fullRequest() {
		return request;
	}
	
	public JSONObject data() {
		return request.optJSONObject("data");
	}
	
	public JSONObject data(final int index) {
		JSONArray dataSets = JsonHelpers.getArray(request, "dataset");
		return JsonHelpers.getObjFromArray(dataSets, index);
	}
	
	
	public Locale locale() {
		return locale;
	}
	
	/**
	 * A request is treated as a tree request whenever a "results" key is present, whatever its
	 * value.
	 */
	public boolean isTreeRequest() {
		return request.containsKey("results");
	}
	
	/**
	 * Checks run in precedence order: "results" first, then a "data" object, then a "dataset"
	 * array. For example, a request with both "data" and "dataset" reports false.
	 */
	public boolean hasMultipleDataSets() {
		boolean hasMultipleDataSets = false;

		if (isTreeRequest()) {
			hasMultipleDataSets = false;
		} else if (JsonHelpers.hasObjectKey(request, "data")) {
			hasMultipleDataSets = false;
		} else if (JsonHelpers.hasArrayKey(request, "dataset")) {
			hasMultipleDataSets = true;
		} 

		return hasMultipleDataSets;
	}
	
	/**
	 * Return the single "params" object of the request.
	 */
	public JSONObject params() {
		return request.optJSONObject("params");
	}
	
	/**
	 * When "params" is not an array, the index is ignored and the single object is returned, so
	 * every data set shares it.
	 */
	public JSONObject params(final int index) {
		if (JsonHelpers.hasArrayKey(request, "params")) {
			final JSONArray allParams = JsonHelpers.getArray(request, "params");
			return JsonHelpers.getObjFromArray(allParams, index);
		} else {
			return params();
		}
	}
	
	/**
	 * Reports 1 when there is no "dataset" array, even if the request has no "data" object either.
	 */
	public int numDataSets() {
		if (JsonHelpers.hasArrayKey(request, "dataset")) {
			return JsonHelpers.getArray(request, "dataset").size();
		} else {
			return 1;
		}
	}
	
}
