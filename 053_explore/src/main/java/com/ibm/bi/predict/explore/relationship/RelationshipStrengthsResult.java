package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A {@link ExecutionResult} describing the results of running the Relationships algorithm.
 * This stores enough information to serialize nodes and edges if necessary.
 */
public class RelationshipStrengthsResult extends ExecutionResult<List<RelationshipResult>> {
	private final ExploreContext context;

	/**
	 * Construct a result with the given content for the specified context.
	 */
	public RelationshipStrengthsResult(StatusCode status, List<RelationshipResult> content, ExploreContext context) {
		super(status, content);
		// The context is kept so the serializer can build datasets from this result later.
		this.context = context;
	}

	/** @return the context for calculating the relationships. */	
	public ExploreContext getContext() {
		return context;
	}
	
	/**
	 * Construct a representation of the graph nodes as a Dataset.
	 * @return a JSONObject containing a nodes dataset.
	 */
	public JSONObject getNodesDataset() throws JSONException {
		// The work is delegated to RelationshipResultSerializer, which receives this whole result,
		// context included.
		return RelationshipResultSerializer.getNodesDataset(this);
	}

}
