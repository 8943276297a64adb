/*
 * Kinds of use spec, with their lowercase JSON names. Jackson writes the name via toString and
 * reads it via fromString, which ignores case and returns null when nothing matches.
 */
package com.ibm.bi.predict.explore.frf.moser.module;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum UseSpecType {
	MODULE("module"), FILE("file"), DATABASE("database"), DATASET("dataset"), PACKAGE("package");

	private final String type;

	private UseSpecType(String type) {
		this.type = type;
	}

	@Override
	@JsonValue
	public String toString() {
		return type;
	}

	@JsonCreator
	public static UseSpecType fromString(String type) {
		for (UseSpecType r : UseSpecType.values()) {
			if (r.type.equalsIgnoreCase(type)) {
				return r;
			}
		}
		return null;
	}
}
