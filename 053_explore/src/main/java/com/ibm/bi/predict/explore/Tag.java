/*
 * Enumerates the tags attached to messages, each printing as its own constant name.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.explore.nlt.provider.TagsProvider;

import java.util.Set;

public enum Tag {
	DEPENDENCY("DEPENDENCY"),
	SINGLE_FIELD("SINGLE_FIELD"),
	TREND("TREND"),
	UNUSUAL("UNUSUAL"),

	AVERAGE("AVERAGE"),
	COUNT("COUNT"),

	BASIC("BASIC"),
	TARGET("TARGET"),
	EXPLANATORY("EXPLANATORY"),
	COMPARISON("COMPARISON"),
	PREDICTION("PREDICTION"),
	MODEL("MODEL"),
	TREE("TREE");

	private final String tag;

	private Tag(String tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return tag;
	}
	
	/**
	 * Delegates to TagsProvider for the tag set of a message type.
	 */
	public static Set<Tag> getTags(String messageType) {
		return TagsProvider.getTags(messageType);
	}

	/**
	 * Matches the constant name ignoring case, so "trend" gives TREND; it returns null rather than
	 * throwing when nothing matches.
	 */
	public static Tag fromString(String name) {
		for (Tag t : Tag.values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

}
