/*
 * Lists the item types with their lower-case wire names and maps each to the slot type and field
 * type used elsewhere.
 */
package com.ibm.bi.predict.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ibm.bi.predict.dataaccess.types.FieldType;

public enum DataItemType {
	DATETIME("datetime"),

	CATEGORICAL("categorical"),

	CONTINUOUS("continuous");

	private final String type;

	DataItemType(String type) {
		this.type = type;
	}

	@Override
	@JsonValue
	public String toString() {
		return type;
	}

	@JsonCreator
	public static DataItemType fromString(String type) {
		for (DataItemType f : DataItemType.values()) {
			if (f.type.equalsIgnoreCase(type)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Date-time items fill categorical slots, so DATETIME and CATEGORICAL both give CATEGORICAL.
	 */
	public SlotType toSlotType() {
		switch (this) {
			case DATETIME:
			case CATEGORICAL:
				return SlotType.CATEGORICAL;
			case CONTINUOUS:
				return SlotType.CONTINUOUS;
			default:
				throw new IllegalStateException("Invalid data item type: " + this);
		}
	}

	public FieldType toFieldType() {
		switch (this){
			case DATETIME:
				return FieldType.DATETIME;
			case CATEGORICAL:
				return FieldType.CATEGORICAL;
			// Continuous items map to the numerical field type.
			case CONTINUOUS:
				return FieldType.NUMERICAL;
			default:
				throw new IllegalStateException("Invalid data item type: " + this);
		}
	}
}
