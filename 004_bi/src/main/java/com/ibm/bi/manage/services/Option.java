/*
 * Holds one request option as a name, a type and a value, all fixed at construction. The constants
 * give the JSON keys plus the two option names and types that PrimaryRequest builds and requires.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.json.JsonObject;

public class Option {
	
	// Token constants
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String VALUE = "value";

	// JSON option name constants
	public static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
	public static final String MAXIMUM_OBJECTS = "maximumObjects";

	// Option type constants
	public static final String ASYNCH_OPTION_INT = "asynchOptionInt";
	public static final String PAGING_OPTION_INT = "pagingOptionInt";

	
	private final String optionName;
	private final String optionType;
	private final Object optionValue;

	public Option(String name, String type, Object value) {
		this.optionName = name;
		this.optionType = type;
		this.optionValue = value;
	}

	/**
	 * The keys match those PrimaryRequest reads back through Option.NAME, TYPE and VALUE, and the
	 * value is written as given, whatever its type.
	 */
	public JsonObject toJson() {
		return new JsonObject()
				.set(NAME, getName())
				.set(TYPE, getType())
				.set(VALUE, getValue());
	}
	
	// Property Access Methods (Getters)
	public String getName() {
		return optionName;
	}
	
	public String getType() {
		return optionType;
	}

	public Object getValue() {
		return optionValue;
	}
	
}
