package com.ibm.bi.collaboration.utilities;

import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class JsonPayloadUtils {

	/**
	 * Returns the string with the specified key.
	 * If mandatory is true, then it validates that the key exists and there's a non empty
	 * value. If it doesn't comply then WebApplicationException is thrown with status code 400
	 * and a json containing the error message. 
	 */
	public static String getString(JsonObject payload, String key, boolean isMandatory) {
		// A null payload throws NullPointerException here.
		if(!payload.containsKey(key)) {
			if(isMandatory) {
				JsonObject jsonError = new JsonObject();
				jsonError.put("message", "Invalid JSON payload: key '" + key + "' is missing.");
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(jsonError).build());
			} else {
				return null;
			}
		} 
		
		String value = payload.getString(key);
		// The check trims, so "   " is rejected when the key is mandatory. An optional key returns
		// null, blank or whitespace values as they are.
		if(isMandatory && (value == null || value.trim().isEmpty())) {
			JsonObject jsonError = new JsonObject();
			jsonError.put("message", "Invalid JSON payload: missing value for key '" + key + "'");
			// Different message from the missing-key case above, so clients can tell an absent key
			// from an empty value.
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(jsonError).build());
		}	
		return value;
	} 
	
}
