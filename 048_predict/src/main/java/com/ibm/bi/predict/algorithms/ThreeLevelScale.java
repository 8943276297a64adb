/*
 * Three-level rating whose text form equals its constant name.
 */
package com.ibm.bi.predict.algorithms;

public enum ThreeLevelScale {
	LOW("LOW"),
	MEDIUM("MEDIUM"),
	HIGH("HIGH");

	private String value;
	private ThreeLevelScale(String value) {
		this.value = value;
	}
	
	/**
	 * Matches ignoring case and returns null when nothing matches; a null argument throws
	 * NullPointerException.
	 */
	public static ThreeLevelScale fromString(String value) {
		for (ThreeLevelScale threeLevelScale : ThreeLevelScale.values()) {
			if (value.equalsIgnoreCase(threeLevelScale.value)) {
				return threeLevelScale;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		return value;
	}

}
