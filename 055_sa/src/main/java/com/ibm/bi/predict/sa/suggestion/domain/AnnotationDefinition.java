/*
 * Bean for one definition: a title, a disabled flag, requirements and the suggested statistics,
 * filled through setters and printed on one line by toString.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import java.util.Collections;
import java.util.List;

/**
 * One entry of annotations.json: the requirements a request's fields must meet and the statistics
 * suggested when they do.
 */
public class AnnotationDefinition {

	private String title;
	/**
	 * disabled defaults to false, so a definition counts as enabled unless it is set otherwise.
	 */
	private boolean disabled;
	/**
	 * requirements stays null until it is set, and toString then prints "null".
	 */
	private AnnotationRequirements requirements;
	/**
	 * Starts as an immutable empty list, so getStatistics gives no entries instead of null when
	 * the value is never set. Adding to that default throws UnsupportedOperationException, and a
	 * call to setStatistics(null) brings null back.
	 */
	private List<AnnotationStatistic> statistics = Collections.emptyList();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public AnnotationRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(AnnotationRequirements requirements) {
		this.requirements = requirements;
	}

	public List<AnnotationStatistic> getStatistics() {
		return statistics;
	}

	public void setStatistics(List<AnnotationStatistic> statistics) {
		this.statistics = statistics;
	}

	@Override
	public String toString() {
		return String.format("title: '%s', disabled: %s, requirements: %s, statistics: %s", title, disabled, requirements, statistics);
	}
}
