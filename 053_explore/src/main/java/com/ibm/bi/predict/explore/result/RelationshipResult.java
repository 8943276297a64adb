/*
 * Immutable holder that pairs one grouping with its list of relationship strengths. The id it
 * reports is the grouping's own id, so getId on a result built with a null grouping throws
 * NullPointerException.
 */
package com.ibm.bi.predict.explore.result;

import com.ibm.bi.predict.explore.ExploreParams;

import java.util.List;

/**
 * Stores the relationship strength values for each grouping to the target variable
 *
 */
public final class RelationshipResult {

	private final ExploreParams.Grouping grouping;
	private final List<RelationshipStrength> relationships;
	
	public RelationshipResult(ExploreParams.Grouping grouping, List<RelationshipStrength> relationships) {
		this.grouping = grouping;
		this.relationships = relationships;
	}
	
	public final String getId() {
		return grouping.getId();
	}
	
	public final ExploreParams.Grouping getGrouping() {
		return grouping;
	}
	
	public final List<RelationshipStrength> getRelationships() {
		return relationships;
	}
	
}
