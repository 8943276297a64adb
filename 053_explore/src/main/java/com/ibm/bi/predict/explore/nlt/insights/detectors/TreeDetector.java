package com.ibm.bi.predict.explore.nlt.insights.detectors;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.operations.TreeOperation;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This class detects tree results in the JSON of the request.
 */
public class TreeDetector extends InsightsDetector {

	private static final Logger LOGGER =
			PredictLoggerFactory.getLogger(TreeDetector.class);

	@Override
	public List<Operation<ChartInsight>> detectOperation(final Request request) {
		/*
		 * We look for tree results in the JSON object of the request.
		 */
		if (!request.has(JSONObject.class)) {
			// Without a JSON object there are no tree results to read.
			return Collections.emptyList();
		}
		
		// One TreeOperation per matching result, in array order.
		return findTreeResults(request.get(JSONObject.class)).stream().map(v -> new TreeOperation(request, v)).collect(Collectors.toList());
	}
	
	/**
	 * Look in the 'results' array. Return any results that
	 * are of type 'TREE', and have 'fields' and 'details' attributes.  
	 * 
	 * @param req the JSON object of the request
	 * @return the tree results, or an empty list if they cannot be read
	 */
	private List<JSONObject> findTreeResults(final JSONObject req) {
		// A JSONException from any read discards the matches found so far and returns an empty
		// list, not a partial one.
		try {
			final List<JSONObject> result = new ArrayList<JSONObject>();
			final JSONArray jresults = req.getJSONArray("results");
			final int nr = jresults.size();
			for(int i = 0; i < nr; i++) {
				final JSONObject jr = jresults.getJSONObject(i);
				// A result with a missing type is skipped; the match on "TREE" is case-sensitive.
				if (!jr.containsKey("type") || !"TREE".equals(jr.getString("type"))) {
					continue;
				}
				// Both keys must be present; their values are not checked here.
				if (!jr.containsKey("fields") || !jr.containsKey("details")) {
					continue;
				}
				result.add(jr);
			}
			return result;
		}
		catch (final JSONException e) {
			LOGGER.debug("Exception finding tree results", e);
			return Collections.emptyList();
		}
	}
	
}
