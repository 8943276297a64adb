package com.ibm.bi.predict.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value of the type attribute of sets and slots in a subrecipe.
 *
 */
public enum SlotType {

	CATEGORICAL("categorical"),
	CONTINUOUS("continuous"),
	ANY("any");

	private final String type;

	SlotType(String type){
		this.type = type;
	}

	@Override
	@JsonValue
	public String toString(){
		return type;
	}

	@JsonCreator
	public static SlotType fromString(String type){

		// "*" is accepted as another spelling of ANY, but toString always writes "any".
		if ("*".equals(type)) // wildcard
			return SlotType.ANY;

		// Ignores case. Null or unknown input gives null.
		for(SlotType f : SlotType.values()){
			if (f.type.equalsIgnoreCase(type)){
				return f;
			}
		}
		return null;
	}

}
