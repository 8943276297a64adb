/*
 * Holds three lists of field descriptions: recommended, alternate and all joinable. Each of the
 * first two lists is paired with an expected query performance. Every value starts as an empty
 * list or UNKNOWN, and the setters return this so calls can be chained.
 */
package com.ibm.bi.predict.explore.frf.framework;

import java.util.Collections;
import java.util.List;

public class RelevantFields {
	/**
	 * This is a single shared instance whose lists start empty and whose ratings start as UNKNOWN.
	 */
	public static final RelevantFields EMPTY = new RelevantFields();

	/**
	 * Starting from Collections.emptyList means the getters return an empty list, not null, until
	 * a setter runs.
	 */
	private List<RelevantFieldDescription> recommendedFields = Collections.emptyList();
	private ExpectedQueryPerformance expectedRecommendedPerformance = ExpectedQueryPerformance.UNKNOWN;
	private List<RelevantFieldDescription> alternateFields = Collections.emptyList();
	private ExpectedQueryPerformance expectedAlternatePerformance = ExpectedQueryPerformance.UNKNOWN;
	private List<RelevantFieldDescription> allJoinableFields = Collections.emptyList();
	
	public List<RelevantFieldDescription> allJoinableFields() {
		return allJoinableFields;
	}

	public ExpectedQueryPerformance expectedAlternatePerformance() {
		return expectedAlternatePerformance;
	}

	public ExpectedQueryPerformance expectedRecommendedPerformance() {
		return expectedRecommendedPerformance;
	}

	public List<RelevantFieldDescription> getAlternateFields() {
		return alternateFields;
	}

	public List<RelevantFieldDescription> recommendedFields() {
		return recommendedFields;
	}
	
	public RelevantFields setAllJoinableFields(List<RelevantFieldDescription> allJoinableFields) {
		this.allJoinableFields = allJoinableFields;
		return this;
	}

	/**
	 * The list and its performance rating are set together, so a rating always belongs to the list
	 * it was given with.
	 */
	public RelevantFields setAlternateFields(List<RelevantFieldDescription> fields, ExpectedQueryPerformance expectedPerformance) {
		this.alternateFields = fields;
		this.expectedAlternatePerformance = expectedPerformance;
		return this;
	}
	
	public RelevantFields setRecommendedFields(List<RelevantFieldDescription> fields, ExpectedQueryPerformance expectedPerformance) {
		this.recommendedFields = fields;
		this.expectedRecommendedPerformance = expectedPerformance;
		return this;
	}
}
