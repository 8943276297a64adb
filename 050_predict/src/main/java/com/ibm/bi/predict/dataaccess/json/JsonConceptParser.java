/*
 * Turns a request's "concepts" array into a map from dataset id to a map from column key to a list
 * of (conceptID, confidence) tuples. parseConcepts walks the datasets, parseConceptColumns merges
 * the column objects of one dataset, and parseConceptColumn reads the concept arrays of one column
 * object. A JSONException at any depth discards everything parsed so far, and an empty map is
 * returned with only a debug log.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class JsonConceptParser {

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(JsonConceptParser.class);

	/**
	 * Package-private and empty, since every method is static.
	 */
	JsonConceptParser() {
		// nothing to do
	}

	/**
	 * For example,
	 * {"concepts":[{"datasetId":"d1","columns":[{"colA":[{"conceptID":"c1","confidence":0.8}]}]}]}
	 * gives d1 -> colA -> [(c1, 0.8)].
	 */
	public static Map<String, Map<String, List<Tuple<String, Double>>>> parseConcepts(JSONObject request) {
		try {
			Map<String, Map<String, List<Tuple<String, Double>>>> result = new HashMap<String, Map<String, List<Tuple<String, Double>>>>();
			JSONArray concepts = request.getJSONArray("concepts");
			for (int i = 0; i < concepts.size(); i++) {
				JSONObject datasetConcepts = concepts.getJSONObject(i);
				String datasetId = datasetConcepts.getString("datasetId");
				Map<String, List<Tuple<String, Double>>> conceptMap = parseConceptColumns(datasetConcepts.getJSONArray("columns"));
				// If two entries share a datasetId, the later one replaces the earlier.
				result.put(datasetId, conceptMap);
			}
			return result;
		} catch (JSONException e) {
			LOGGER.debug("Exception parsing concepts, an empty map will be used");
			// The returned map cannot be modified, unlike the HashMap returned on success.
			return Collections.emptyMap();
		}
	}

	private static Map<String, List<Tuple<String, Double>>> parseConceptColumns(JSONArray columns) throws JSONException {
		Map<String, List<Tuple<String, Double>>> result = new HashMap<String, List<Tuple<String, Double>>>();
		for (int i = 0; i < columns.size(); i++) {
			// putAll means a column key that appears in two column objects keeps the list from the
			// later object.
			result.putAll(parseConceptColumn(columns.getJSONObject(i)));
		}
		return result;
	}

	private static Map<String, List<Tuple<String, Double>>> parseConceptColumn(JSONObject column) throws JSONException {
		Map<String, List<Tuple<String, Double>>> result = new HashMap<String, List<Tuple<String, Double>>>();
		// Every key of a column object is taken as a column key, and its value must be an array of
		// objects that each hold "conceptID" and "confidence"; any other value type raises
		// JSONException.
		for (Object keyObj : column.keySet()) {
			String key = keyObj.toString();
			JSONArray conceptsArray = column.getJSONArray(key);
			List<Tuple<String, Double>> concepts = new ArrayList<Tuple<String, Double>>();
			for (int i = 0; i < conceptsArray.size(); i++) {
				Tuple<String, Double> conceptDetails = Tuple.of(
						conceptsArray.getJSONObject(i).getString("conceptID"),
						conceptsArray.getJSONObject(i).getDouble("confidence"));
				concepts.add(conceptDetails);
			}
			result.put(key, concepts);
		}
		return result;
	}

}
