/*
 * Restricts a parameter to a fixed list of values and renders each value with its localized name.
 * Values are trimmed when stored and keep their given order, duplicates included. Each name is
 * read from the bundle under a key built from the parameter's message id and the value.
 */
package com.ibm.bi.predict.sa.suggestion.domain.parameters;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class AnnotationRestrictionEnumeration extends AnnotationRestriction {

	static public final String TYPE_ENUMERATION = "enumeration";
	static public final String VALUES = "values";
	static public final String VALUE = "value";
	static public final String NAME = "name";
	
	static public final String VALUEINFIX = "_OPTION_";
	
	private final List<String> valueList = new ArrayList<String>();
	
	/**
	 * For example, message id "METHOD" and value "auto" give the key "METHOD_OPTION_auto".
	 */
	static public String nameKey(String messageId, String valueId) {
		return messageId + VALUEINFIX + valueId;
	}

	/**
	 * Construct a set of restrictions based on an enumerated set of values
	 * 
	 * @param values the allowed values. Internationalized value names should exist in the message bundle as "<i>messageId</i>_OPTION_<i>value</i>"
	 */
	public AnnotationRestrictionEnumeration(String... values) {
		// Trimming means " auto " is stored and looked up as "auto". No arguments give an empty
		// list, which renders as an empty values array.
		for (String valueId : values) {
			valueList.add(valueId.trim());
		}
	}

	
	@Override
	public JSONObject toJSON(MessageService.MessageBundle messages, String messageId) throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(TYPE, TYPE_ENUMERATION);
		JSONArray valuesArray = new JSONArray();
		json.put(VALUES, valuesArray);
		for (String valueId : valueList) {
			JSONObject valueObject = new JSONObject();
			valueObject.put(VALUE, valueId);
			valueObject.put(NAME, messages.getMessage(nameKey(messageId, valueId)));
			valuesArray.add(valueObject);
		}
		
		return json;
	}
}
