/*
 * Describes one model parameter and renders it as JSON for a client. A single message id builds
 * the bundle keys for the name and description and is passed to the restriction, which builds its
 * own keys from it. The default value is turned into localized text when it is a number or the
 * automatic option, and is otherwise passed through unchanged.
 */
package com.ibm.bi.predict.sa.suggestion.domain.parameters;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.types.Identifiable;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Metadata about a model parameter.
 */
public class AnnotationParameter implements Identifiable {
	
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String DEFAULT = "default";
	public static final String RESTRICTIONS = "restrictions";
	
	public static final String NAMESUFFIX = "_NAME";
	public static final String DESCRIPTIONSUFFIX = "_DESCRIPTION";
	
	static public final String OPTION_AUTOMATIC = "OPTION_AUTOMATIC";
	static public final String NUMERIC_VALUE = "NUMERIC_VALUE";
	
	private final String messageId;
	private final String parameterId;
	private final Object defaultValue;
	private final AnnotationRestriction restrictions;
	
	/**
	 * For example, message id "DEPTH" gives the key "DEPTH_NAME"; descriptionKey gives
	 * "DEPTH_DESCRIPTION".
	 */
	static public String nameKey(String messageId) {
		return messageId + NAMESUFFIX;
	}
	
	static public String descriptionKey(String messageId) {
		return messageId + DESCRIPTIONSUFFIX;
	}
	
	public AnnotationParameter(String messageId, String parameterId, Object defaultValue, AnnotationRestriction restrictions) {
		this.messageId = messageId;
		this.parameterId = parameterId;
		this.defaultValue = defaultValue;
		this.restrictions = restrictions;
	}
	
	/**
	 * Returns the message id, not the parameter id that toJSON writes under the "id" key.
	 */
	@Override
	public String id() {
		return messageId;
	}
	
	public String parameterId() {
		return parameterId;
	}
	
	/**
	 * 
	 * @param messages the message bundle with the internationalized messages for model parameter names and descriptions
	 * @return a representation of this model parameter as a JSON object
	 */
	public JSONObject toJSON(MessageService.MessageBundle messages) throws JSONException {
		JSONObject json = new JSONObject();

		json.put(ID, parameterId);
		json.put(NAME, messages.getMessage(nameKey(messageId)));
		json.put(DESCRIPTION, messages.getMessage(descriptionKey(messageId)));
		// A numeric default is formatted through the NUMERIC_VALUE message with the number as its
		// argument. A default equal to OPTION_AUTOMATIC becomes that message's text. Any other
		// value, including null, is stored unchanged.
		if (defaultValue instanceof Number)
			json.put(DEFAULT, messages.getMessage(NUMERIC_VALUE, defaultValue));
		else if (OPTION_AUTOMATIC.equals(defaultValue))
			json.put(DEFAULT, messages.getMessage(OPTION_AUTOMATIC));
		else
			json.put(DEFAULT, defaultValue);
		// The restriction is dereferenced here, so a parameter built with null restrictions throws
		// NullPointerException when rendered.
		json.put(RESTRICTIONS, restrictions.toJSON(messages, messageId));

		return json;
	}
}
