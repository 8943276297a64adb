/*
 * Base type for a parameter's allowed values; each subclass writes its own "type" value and
 * details into JSON.
 */
package com.ibm.bi.predict.sa.suggestion.domain.parameters;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public abstract class AnnotationRestriction {
	
	static public final String TYPE = "type"; 
	
	abstract public JSONObject toJSON(MessageService.MessageBundle messages, String messageId) throws JSONException;
}
