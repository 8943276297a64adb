package com.ibm.bi.predict.service;

import com.ibm.bi.predict.data.Context;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Interface for a creating a Context from a JSONObject
 * 
 * @see Context
 */
@FunctionalInterface
public interface PredictContextFactory {

	/**
	 * Returns a context based on the specified ModelSpec
	 * 
	 * @param modelSpec The JSONObject representation of the context
	 * @return the context specified by the modelSpec
	 * 
	 * @throws JSONException
	 */
	public abstract Context make(JSONObject modelSpec) throws JSONException;
}
