package com.ibm.bi.predict.sa.execution.annotation;

/**
 * This enum represents the different field roles known in the application.
 */
public enum FieldRole {
	/** explanatory role */
	EXPLANATORY("explanatory"),
	/** response role */
	RESPONSE("response"),
	/** group role */
	GROUP("group"),
	/** weight role */
	WEIGHT("weight"),
	/** repeat role */
	REPEAT("repeat"),
	/** reference role */
	REFERENCE("reference"),
	/** other role */
	OTHER("other"),
	/** none role */
	NONE("none");

	/** String representation of the role */
	private String role;

	/**
	 * Constructor.
	 * 
	 * @param role
	 *            String representation of the role
	 */
	FieldRole(String role) {
		this.role = role;
	}

	@Override
	public String toString() {
		// Returns the lowercase form that fromString accepts, so the two round-trip.
		return this.role;
	}

	/**
	 * Returns the related enum constant from a string.
	 * 
	 * @param roleStr
	 *            The field role defined.
	 * 
	 * @return Related field role enum constant.
	 */
	public static FieldRole fromString(String roleStr) {
		for (FieldRole role : FieldRole.values()) {
			// The match is exact and case-sensitive. A null argument matches nothing and ends in
			// the exception.
			if (role.role.equals(roleStr)) {
				return role;
			}
		}
		// Unknown strings throw rather than falling back to OTHER or NONE.
		throw new IllegalArgumentException("Non existent role: " + roleStr);
	}
}
