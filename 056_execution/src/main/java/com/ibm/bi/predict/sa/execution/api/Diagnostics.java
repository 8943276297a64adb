/*
 * Holds run diagnostics, an overall time and per-field input concepts, and renders them as a
 * two-element JSON array. The first element is a timing object with the overall value. The second
 * is a concepts object in which each field maps to parallel ids and confidenceValues arrays built
 * from its tuples.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.utils.Tuple;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class Diagnostics {
	
	private static final String TYPE_KEY = "type";

	private long overall;
	
	/**
	 * Maps a field name to a list of tuples; _1 is the concept string and _2 its numeric value.
	 */
	private Map<String, List<Tuple<String, Double>>> inputConcepts;

	public Diagnostics(long overall, Map<String, List<Tuple<String, Double>>> inputConcepts) {
		this.overall = overall;
		this.inputConcepts = inputConcepts;
	}

	public long getOverall() {
		return overall;
	}

	public Map<String, List<Tuple<String, Double>>> getInputConcepts() {
		return inputConcepts;
	}
	
	public JSONArray getJsonArray() throws JSONException {
		JSONArray diagnosticsArray = new JSONArray();
		JSONObject timingObject = createTimingObject();
		JSONObject inputConceptsObject = createInputConceptsObject();
		diagnosticsArray.add(timingObject);
		diagnosticsArray.add(inputConceptsObject);
		return diagnosticsArray;
	}

	@SuppressWarnings("unchecked")
	private JSONObject createTimingObject() throws JSONException {
		JSONObject timingObject = new JSONObject();
		timingObject.put(TYPE_KEY, "timing");
		timingObject.put("overall", overall);
		return timingObject;
	}
	
	/**
	 * Both arrays are filled from the same list in order, so ids[i] and confidenceValues[i] come
	 * from the same tuple.
	 */
	private JSONObject createInputConceptsObject() throws JSONException {
		JSONObject inputConceptsObject = new JSONObject();
		JSONObject inputConceptsPerField = new JSONObject();
		for (Map.Entry<String, List<Tuple<String, Double>>> entry: inputConcepts.entrySet()) {
			JSONObject fieldObject = new JSONObject();
			JSONArray conceptsArray = new JSONArray();
			conceptsArray.addAll(entry.getValue().stream().map(value ->
					{
						// Keeps only the text after the last '#', so ns#Year becomes Year; a value
						// without '#' is kept whole.
						String[] conceptParts = value._1.split("#");
						return conceptParts[conceptParts.length-1];
					}
					).collect(Collectors.toList()));
			fieldObject.put("ids", conceptsArray);
			JSONArray confidenceValues = new JSONArray();
			confidenceValues.addAll(entry.getValue().stream().map(value -> value._2).collect(Collectors.toList()));
			fieldObject.put("confidenceValues", confidenceValues);

			inputConceptsPerField.put(entry.getKey(), fieldObject);
		}
		inputConceptsObject.put("inputConcepts", inputConceptsPerField);
		inputConceptsObject.put(TYPE_KEY, "concepts");
		return inputConceptsObject;
	}
}
