/*
 * Restricts a parameter to a numeric range and writes the range as JSON. Either bound may be left
 * absent; its key is then omitted.
 */
package com.ibm.bi.predict.sa.suggestion.domain.parameters;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;

import java.util.Optional;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class AnnotationRestrictionNumber extends AnnotationRestriction {

	static public final String TYPE_NUMBER = "number";
	static public final String MINIMUM = "minimum";
	static public final String MAXIMUM = "maximum";
	
	private final Optional<Number> minValue;  
	private final Optional<Number> maxValue;

	/**
	 * This form always sets both bounds, boxed as Double values.
	 */
	public AnnotationRestrictionNumber(double minValue, double maxValue) {
		this(Optional.of(Double.valueOf(minValue)), Optional.of(Double.valueOf(maxValue)));
	}

	public AnnotationRestrictionNumber(Optional<Number> minValue, Optional<Number> maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	@Override
	public JSONObject toJSON(MessageService.MessageBundle messagesUNUSED, String messageId) throws JSONException {
		JSONObject json = new JSONObject();

		json.put(TYPE, TYPE_NUMBER);
		if (minValue.isPresent())
			json.put(MINIMUM, minValue.get());
		if (maxValue.isPresent())
			json.put(MAXIMUM, maxValue.get());
		
		return json;
	}
}
