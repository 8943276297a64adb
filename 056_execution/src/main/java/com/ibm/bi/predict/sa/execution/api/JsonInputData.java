/*
 * Wraps a JSON object as service input data. Equality and hash code depend only on the wrapped
 * object, so two wrappers of equal JSON act as the same key.
 */
package com.ibm.bi.predict.sa.execution.api;

import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonInputData implements InputData<JSONObject> {
	private JSONObject input;
	
	public JsonInputData(JSONObject input) {
		this.input = input;
	}
	
	@Override
	public JSONObject getData() {
		return input;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(input).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument or one of another type returns false before the cast.
		if(!(obj instanceof JsonInputData))
			return false;
		
		JsonInputData other = (JsonInputData) obj;
		return new EqualsBuilder().append(input, other.input).isEquals();
	}
}
