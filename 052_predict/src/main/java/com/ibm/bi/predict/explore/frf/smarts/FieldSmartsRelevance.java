/*
 * Immutable pair of a field id and its relevance score; SmartsAccess builds one from each
 * recommended field's id and confidence in a Smarts reply.
 */
package com.ibm.bi.predict.explore.frf.smarts;

import com.ibm.bi.predict.types.Identifiable;

public class FieldSmartsRelevance implements Identifiable {

	private final String id;
	private final double relevance;

	public FieldSmartsRelevance(String id, double relevance) {
		this.id = id;
		this.relevance = relevance;
	}

	public double relevance() {
		return relevance;
	}

	public String id() {
		return id;
	}
}
