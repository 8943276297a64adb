/*
 * Response pairing the generated annotations with a caption map and a message bundle, all exposed
 * as public final fields. The JSON body is built by AnnotationsSerializer.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.service.PredictServiceResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class Annotations implements PredictServiceResponse
{
	public final List<Annotation> annotations;
	public final Map<String, String> captions;
	public final MessageService.MessageBundle messageBundle;
	
	public Annotations(
			List<Annotation> annotations,
			Map<String, String> captions, 
			MessageService.MessageBundle messageBundle)
	{
		this.annotations = annotations;
		this.captions = captions;
		this.messageBundle = messageBundle;
	}
	
	@Override
	public JSONObject getResponseBody() throws JSONException
	{
		// The message bundle is handed over as its own argument alongside this object, which also
		// carries it.
		return AnnotationsSerializer.serialize(this, messageBundle);
	}
}
