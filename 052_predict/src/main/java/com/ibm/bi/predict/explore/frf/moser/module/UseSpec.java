/*
 * Immutable value for one module use spec: its identifier, its type (null when the type string was
 * not recognised) and its content store id.
 */
package com.ibm.bi.predict.explore.frf.moser.module;

public class UseSpec {
	private final String identifier;
	private final UseSpecType type;
	private final String storeId;

	public UseSpec(String identifier, UseSpecType type, String storeId) {
		this.identifier = identifier;
		this.type = type;
		this.storeId = storeId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public UseSpecType getType() {
		return type;
	}
	public String getStoreId() {
		return storeId;
	}
}
