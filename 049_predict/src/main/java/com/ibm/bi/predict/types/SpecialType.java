/*
 * Names three special category kinds, each returning its label key from toString instead of the
 * constant name.
 */
package com.ibm.bi.predict.types;

public enum SpecialType {
	Category_ZERO ("ZERO_INFLATED_SPLIT_LABEL"),
	Category_MISSING ("MISSING_INPUT_SHORT_SPLIT_LABEL"),
	Category_OTHER ("MERGED_CATEGORIES_SHORT_SPLIT_LABEL");

	private final String name;

	SpecialType(String name)   {
		this.name = name;
	}

	@Override
	public String toString(){
		return name;
	}}
