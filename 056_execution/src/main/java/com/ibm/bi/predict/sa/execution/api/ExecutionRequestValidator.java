/*
 * Checks the shape of an execution request and gathers every problem before failing, instead of
 * stopping at the first one. validate clears the error list and checks params.annotations, then
 * "data" and "dataset" when present, and then that at least one of those two exists. The helper
 * methods append path-prefixed messages such as "dataset[0].datasetId missing" to the shared list.
 * An unexpected exception is also recorded as a message. If any messages were collected, a single
 * BadParametersException lists them all.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ExecutionRequestValidator {
	/**
	 * This list is shared by all the helper methods; validate clears it at the start, so one
	 * instance can be reused for successive requests.
	 */
	final List<String> errors = new ArrayList<String>();

	public void validate(JSONObject request) {
		errors.clear();
		try {
		    validateParams(request);
			boolean hasData = false;
			if (request.containsKey(ExecutionRequestMapper.DATA_KEY)) {
				hasData = true;
			    validateData(request);
			}
			if (request.containsKey(ExecutionRequestMapper.DATASET_KEY)) {
	            hasData = true;
	            validateDataset(request);
	        }
			if (!hasData) {
				errors.add("Request must have '" 
						+ ExecutionRequestMapper.DATA_KEY 
						+ "' or '"
						+ ExecutionRequestMapper.DATASET_KEY 
						+ "'");
			}
		} catch (Exception e) {
			// Any exception thrown from the JSON library is turned into one more listed error
			// rather than escaping unwrapped.
			errors.add("Unexpected exception " + e.getMessage());
		}
		
		if (!errors.isEmpty()) {
			String msg = Objects.toString(errors);
			// Strips the brackets of the list's toString, so ["params missing", "data.dataItems
			// missing"] becomes "params missing, data.dataItems missing".
			msg = msg.substring(1, msg.length() - 1);
			throw new BadParametersException("Validation errors: " + msg);
		}
	}

	private void validateParams(JSONObject request) throws JSONException {
		final String prefix = "";
		JSONObject params = getObject(prefix, request, ExecutionRequestMapper.PARAMS_KEY);
		// A null result means a message is already recorded, so the nested annotations check is
		// skipped.
		if (params != null) {
			getArray(prefix + ExecutionRequestMapper.PARAMS_KEY + ".", params, ExecutionRequestMapper.ANNOTATIONS_KEY);
		}
	}


	private void validateData(JSONObject request) throws JSONException {
		final String prefix = "";
		JSONObject data = getObject(prefix, request, ExecutionRequestMapper.DATA_KEY);
		// The dataset ID is not checked here because a single "data" object may omit it.
		if (data != null)
		    validateDataObject("data.", data, false);
	}

	private void validateDataset(JSONObject request) throws JSONException {
		final String prefix = "";
		JSONArray array = getArray(prefix, request, ExecutionRequestMapper.DATASET_KEY);
		// getArray returns null if any element is not an object, so the getJSONObject calls below
		// only ever see objects.
		if (array != null) {
			for (int i = 0; i< array.size(); i++) {
				validateDataObject(ExecutionRequestMapper.DATASET_KEY + "[" + i + "].",
						array.getJSONObject(i), true);
			}
		}
	}

	/**
	 * Requires "data" and "dataItems" to be arrays of objects and, for dataset entries, a
	 * datasetId holding a string value.
	 */
	private void validateDataObject(String hint, JSONObject obj, boolean checkDatasetId) throws JSONException {
		getArray(hint, obj, ExecutionRequestMapper.DATA_KEY);
		getArray(hint, obj, ExecutionRequestMapper.DATAITEMS_KEY);
		if (checkDatasetId) {
			if (!obj.containsKey(ExecutionRequestMapper.DATASETID_KEY)) {
				errors.add(hint + ExecutionRequestMapper.DATASETID_KEY + " missing");
			} else {
				Object o = obj.get(ExecutionRequestMapper.DATASETID_KEY);
				if (!(o instanceof String)) {
					errors.add(hint + ExecutionRequestMapper.DATASETID_KEY + " not string");
				}
			}
		}
	}

	/**
	 * Records a "missing" or "not object" message and returns null instead of throwing, so callers
	 * can continue and collect further errors.
	 */
	private JSONObject getObject(String hint, JSONObject obj, String key) throws JSONException {
		if (!obj.containsKey(key)) {
			errors.add(hint + key + " missing");
			return null;
		}
		Object o = obj.get(key);
		if (!(o instanceof JSONObject)) {
			errors.add(hint + key + " not object");
			return null;
		}
		return (JSONObject)o;
	}

	private JSONArray getArray(String hint, JSONObject obj, String key) throws JSONException {
		if (!obj.containsKey(key)) {
			errors.add(hint + key + " missing");
			return null;
		}
		Object o = obj.get(key);
		if (!(o instanceof JSONArray)) {
			errors.add(hint + key + " not array");
			return null;
		}
		JSONArray array = (JSONArray)o;
		boolean allValid = true;
		// Every element is checked, so each bad index gets its own message; for example, [{}, 1,
		// "x"] records [1] and [2].
		for (int i=0; i<array.size(); i++) {
			o = array.get(i);
			if (!(o instanceof JSONObject)) {
				errors.add(hint + key + "[" + i + "] not an object");
				allValid = false;
			}
		}
		if (allValid) {
			return array;
		}
		return null;
	}
}
