/*
 * Collects ChartInsight results, together with the error and warning messages held by
 * ProcessorResults, and renders them as the JSON response body. The state string is chosen from
 * whether there are errors and whether any insights exist. It is then turned into display text by
 * the TextProvider taken from the request, so the request must carry one before toJSON or
 * getResponseBody is called.
 */
package com.ibm.bi.predict.explore.nlt;

import com.ibm.bi.predict.explore.nlt.framework.ProcessorResults;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.service.PredictServiceResponse;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ChartInsights extends ProcessorResults<ChartInsight> implements PredictServiceResponse {
	public static final String VERSION_KEY = "version";
	public static final String CURRENT_VERSION = "1.0";
	public static final String INSIGHTS_KEY = "insights";
	public static final String STATE_KEY = "state";
	public static final String ERRORS_KEY = "errors";
	public static final String WARNINGS_KEY = "warnings";
	
	public static final String INSIGHTS_SUCCESS = "INSIGHTS_SUCCESS";
	public static final String INSIGHTS_ERROR = "INSIGHTS_ERROR";
	public static final String INSIGHTS_WARNING = "INSIGHTS_WARNING";

	private final Request request;
	
	/**
	 * Copies the given results in through merge before keeping the request.
	 */
	public ChartInsights(final ProcessorResults<ChartInsight> insights, final Request request) {
		merge(insights);
		this.request = request;
	}
	
	public ChartInsights(final Request request) {
		this.request = request;
	}
	
	public List<ChartInsight> getInsights() {
		return content();
	}
	
	public void add(final ChartInsight insight) {
		content().add(insight);
	}

	/**
	 * With errors and no insights the state is INSIGHTS_ERROR; with errors and at least one
	 * insight it is INSIGHTS_WARNING; otherwise it is INSIGHTS_SUCCESS. For example, 2 errors and
	 * 3 insights give INSIGHTS_WARNING. Warning messages never affect the state.
	 */
	private String getState() {
		String msgKey;
		if (!errorMessages().isEmpty() && content().isEmpty()) {
			msgKey = INSIGHTS_ERROR;
		} else if (!errorMessages().isEmpty() && !content().isEmpty()) {
			msgKey = INSIGHTS_WARNING;
		} else {
			msgKey = INSIGHTS_SUCCESS;
		}
		final TextProvider provider = request.get(TextProvider.class);
		
		return provider.humanize(msgKey);
	}
	
	/**
	 * Writes the version, state, errors, warnings and then each insight's own JSON, in content
	 * order. A JSONException from any insight aborts the whole body.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put(VERSION_KEY, CURRENT_VERSION);
		obj.put(STATE_KEY, getState());
		final JSONArray errorsArr = new JSONArray();
		errorsArr.addAll(errorMessages());
		obj.put(ERRORS_KEY, errorsArr);
		final JSONArray warningsArr = new JSONArray();
		warningsArr.addAll(warningMessages());

		obj.put(WARNINGS_KEY, warningsArr);
		
		final JSONArray a = new JSONArray();
		for (ChartInsight i : content()) {
			a.add(i.toJSON());
		}
		obj.put(INSIGHTS_KEY, a);
		return obj;
	}

	/**
	 * Builds fresh JSON on every call, so the state text is looked up again each time.
	 */
	public JSONObject getResponseBody() throws JSONException {
		return toJSON();
	}
}
