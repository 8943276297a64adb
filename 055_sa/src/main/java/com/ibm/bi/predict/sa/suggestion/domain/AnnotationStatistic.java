package com.ibm.bi.predict.sa.suggestion.domain;

import java.util.Collections;
import java.util.List;

/**
 * A statistic an {@link AnnotationDefinition} suggests: the annotation type (name), the algorithm
 * that computes it and the statistics it needs from the data.
 */
public class AnnotationStatistic {

	private String name;
	private String algorithm;
	private List<String> requiredStats = Collections.emptyList();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public List<String> getRequiredStats() {
		return requiredStats;
	}

	public void setRequiredStats(List<String> requiredStats) {
		this.requiredStats = requiredStats;
	}

	@Override
	public String toString() {
		return String.format("name: '%s', algorithm: '%s', requiredStats: %s", name, algorithm, requiredStats);
	}
}
