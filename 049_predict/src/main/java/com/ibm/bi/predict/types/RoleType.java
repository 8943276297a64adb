package com.ibm.bi.predict.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ibm.bi.predict.validation.RoleValidator;

/** Role literals accepted for slots. This is not a complete set of
 * potential roles, only the ones listed here.
 */
public enum RoleType {

	EXPLANATORY("explanatory"),
	RESPONSE("response"),
	GROUP("group"),
	REPEAT("repeat"),
	WEIGHT("weight"),
	REFERENCE("reference"),
	OTHER("other");

	/**
	 * These accepted values must stay in step with the strings given to the constants.
	 */
	@RoleValidator(acceptedValues={"explanatory", "response", "group", "repeat", "weight", "reference", "other"})
	private final String role;

	RoleType(String role){
		this.role = role;
	}

	@Override
	@JsonValue
	public String toString(){
		return role;
	}

	@JsonCreator
	public static RoleType fromString(String role){
		for(RoleType r : RoleType.values()){
			if (r.role.equalsIgnoreCase(role))
				return r;
		}
		return null;
	}
}
