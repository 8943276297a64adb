package com.ibm.bi.predict.dataaccess.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The enumeration of types of aggregation for accessing data.
 */
public enum AggregationType {	
	/**
	 * The count aggregation function.
	 */
	COUNT("count"),
	
	/**
	 * The countdistinct aggregation function.
	 */
	COUNT_DISTINCT("countdistinct"),
	
	/**
	 * The sum aggregation function.
	 */
	SUM("sum"),
	
	/**
	 * The average aggregation function.
	 */
	AVERAGE("avg"),
	
	/**
	 * The minimum aggregation function.
	 */
	MINIMUM("min"),
	
	/**
	 * The maximum aggregation function.
	 */
	MAXIMUM("max"),
	
	/**
	 * No aggregation function.
	 */
	NONE(null),
	
	/**
	 * An unknown aggregation function.
	 */
	UNKNOWN("UNKNOWN");
	
	private String aggregation;
	
	private AggregationType(String aggregation) {
		this.aggregation = aggregation;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@JsonValue
	@Override
	public String toString() {
		// NONE serializes to null.
		return this.aggregation;
	}
	
	@JsonCreator
	public static AggregationType fromString(String aggregation) {
		// Null must be caught before the loop, where calling equalsIgnoreCase on it would throw.
		// The "none" match is case-sensitive: "NONE" reaches the loop, matches nothing and ends as
		// UNKNOWN.
		if (isNone(aggregation)) {
			return AggregationType.NONE;		
		}
		for (AggregationType agg : AggregationType.values()) {
			if (aggregation.equalsIgnoreCase(agg.aggregation)) {
				return agg;
			}
		}
		
		// Unrecognized strings never throw. The string "unknown", in any case, also maps here.
		return AggregationType.UNKNOWN;
	}

	private static boolean isNone(String aggregation) {
		return aggregation == null || "none".equals(aggregation);
	}
	
	public static boolean isNone(AggregationType agg) {
		return agg == null || agg == NONE;
	}
}
