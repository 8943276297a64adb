package com.ibm.bi.predict.dataaccess.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** 
 * The type of a column in a dataframe.
 */
public enum FieldType {
	
	/**
	 * The numerical type.
	 */
	NUMERICAL("numerical"),
	
	/**
	 * The categorical type.
	 */
	CATEGORICAL("categorical"),
	
	/**
	 * The date/time type.
	 */
	DATETIME("datetime");
	
	private String type;
	
	private FieldType(String type) {
		this.type = type;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@JsonValue
	@Override
	public String toString() {
		return this.type;
	}
	
	@JsonCreator
	public static FieldType fromString(String type) {
		for (FieldType f : FieldType.values()) {
			// Matching ignores case. A null argument matches nothing, since equalsIgnoreCase(null)
			// is false.
			if (f.type.equalsIgnoreCase(type)) {
				return f;
			}
		}
		
		// Unrecognized strings, including null, yield null rather than an exception, so callers
		// must check the result.
		return null;
	}
}
