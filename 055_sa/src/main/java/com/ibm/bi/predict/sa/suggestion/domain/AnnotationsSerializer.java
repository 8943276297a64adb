package com.ibm.bi.predict.sa.suggestion.domain;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationParameter;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Converts {@link Annotations} to JSON.
 * <p>
 * The resulting JSON has the following structure:
 * 
 * <pre>
 * {
 *   annotations: [
 *     {
 *       type: annotationType,
 *       parts: [...] list of parts the annotation applies to
 *       reqStats: [...] list of requirements of this annotation
 *       dataItems: [dataItemId], list of data item ids used in matching
 *       roles: [role], list of roles the matching data items were used with
 *       datasetId: datasetId, id of dataset the data items came from
 *       modelParameters: [...] list of model parameters. See below.
 *     },
 *     { ... } another annotation
 *   ],
 *   captions: {
 *      key: text, one entry per caption
 *   }
 * }
 * </pre>
 * 
 * Model Parameter JSON structure:
 * 
 * <pre>
 * {
 *   id: identifier of the parameter
 *   name: i18n name
 *   description: i18n description
 *   default: default value
 *   restrictions: restrictionDetails
 * }
 * </pre>
 */
public class AnnotationsSerializer {
	
	/**
	 * The key names below are what clients read; renaming any of them changes the JSON format.
	 */
	static final String ANNOTATIONS_KEY = "annotations";
	static final String CAPTIONS_KEY = "captions";
	
	static final String TYPE_KEY = "type";
	static final String PARTS_KEY = "parts";
	static final String REQUIREMENTS_KEY = "reqStats";
	static final String DATAITEMS_KEY = "dataItems";
	static final String ROLES_KEY = "roles";
	static final String DATASETID_KEY = "datasetId";
	static final String MODELPARAMETERS_KEY = "modelParameters";
	
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private AnnotationsSerializer() {
	}
	
	/**
	 * Convert the annotations to JSON
	 * 
	 * @param annotations the annotations to serialize
	 * @param messageBundle the message bundle with the internationalized messages for model parameter names and descriptions
	 * @return the JSON representation of these annotations
	 * @throws JSONException in the off chance the JSON cannot be created
	 */
	static JSONObject serialize(Annotations annotations, MessageService.MessageBundle messageBundle) throws JSONException {
		// Both keys are always written, as an empty array or object when there is nothing to put
		// in them.
		JSONObject result = new JSONObject();
		
		result.put(ANNOTATIONS_KEY, serialize(annotations.annotations, messageBundle));
		result.put(CAPTIONS_KEY, serializeCaptions(annotations.captions, messageBundle));
		
		return result;
	}
	
	/**
	 * Annotations are written in list order; an empty list gives an empty array.
	 */
	static JSONArray serialize(List<Annotation> annotations, MessageService.MessageBundle messageBundle) throws JSONException {
		JSONArray result = new JSONArray();
		
		for (Annotation annotation : annotations) {
			result.add(serializeAnnotation(annotation, messageBundle));
		}
		
		return result;
	}
	
	static JSONObject serializeAnnotation(Annotation annotation, MessageService.MessageBundle messageBundle) throws JSONException {
		JSONObject result = new JSONObject();
		
		result.put(TYPE_KEY, annotation.getType());
		result.put(PARTS_KEY, new JSONArray(annotation.getParts()));
		result.put(REQUIREMENTS_KEY, new JSONArray(annotation.getRequirements()));
		result.put(DATAITEMS_KEY, new JSONArray(annotation.getDataItems()));
		result.put(ROLES_KEY, new JSONArray(annotation.getRoles()));
		result.put(DATASETID_KEY, annotation.getDatasetId());
		// Only the model parameters need the message bundle, for their localized names,
		// descriptions and defaults.
		result.put(MODELPARAMETERS_KEY, serializeParameters(annotation.getModelParameters(), messageBundle));
		
		return result;
	}
	
	static JSONArray serializeParameters(List<AnnotationParameter> modelParameters, MessageService.MessageBundle messageBundle) throws JSONException {
		JSONArray result = new JSONArray();
		
		for (AnnotationParameter opt : modelParameters) {
			result.add(opt.toJSON(messageBundle));
		}
		
		return result;
	}
	
	/**
	 * The bundle is not consulted here: caption texts are copied exactly as stored in the map.
	 */
	static JSONObject serializeCaptions(Map<String, String> captions, MessageService.MessageBundle messageBundle) throws JSONException {
		JSONObject result = new JSONObject();
		
		// Map keys are unique, so no caption overwrites another; an empty map gives an empty
		// object.
		for (Entry<String,String> entry : captions.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		
		return result;
	}
}
