/*
 * Holds one insight: its request, label, action JSON, tags, type and semantics, all stored as
 * given. toJSON writes only the label, the action and the tags, with each tag turned into its
 * string form, while the type, the semantics and the request stay out of the JSON. getRequest and
 * getParams return the same Request.
 */
package com.ibm.bi.predict.explore.nlt;

import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.framework.RequestProvider;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Represents a single NLT insight
 */
public class ChartInsight implements RequestProvider {
	public static final String LABEL_KEY = "label";
	public static final String ACTION_KEY = "action";
	public static final String TAGS_KEY = "tags";

	private final Request params;
	private final String label;
	private final JSONObject action;
	private final Set<Tag> tags;
	private final String type;
	private final InsightSemantics semantics;
	
	public ChartInsight(final Request params, 
			final String label, 
			final JSONObject action, 
			final Set<Tag> tags, 
			final String type,
			final InsightSemantics semantics) {
		this.params = params;
		this.label = label;
		this.action = action;
		this.tags = tags;
		this.type = type;
		this.semantics = semantics;
	}

	@Override
	public Request getRequest() {
		return params;
	}
	
	public InsightSemantics semantics() {
		return semantics;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(ChartInsight.LABEL_KEY, label);
		obj.put(ChartInsight.ACTION_KEY, action);
		// The tag order in the array follows the set's iteration order, and a null tag set would
		// fail here.
		obj.put(ChartInsight.TAGS_KEY, 
				new JSONArray(tags.stream().map(Tag::toString).collect(Collectors.toList()))
			);
		
		return obj;
	}

	public String getLabel() {
		return label;
	}

	public Set<Tag> getTags() {
		return tags;
	}

	/**
	 * Only the label is returned, so two insights with equal labels print the same.
	 */
	@Override
	public String toString() {
		return label;
	}

	public Request getParams() {
		return params;
	}

	public String getType() {
		return type;
	}

}
