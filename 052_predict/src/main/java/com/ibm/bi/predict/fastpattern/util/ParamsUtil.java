/*
 * Static helpers that build request parameter objects and parse parameter text into a JSONObject.
 * buildParameterObject describes the fields from a data provider's metadata, marking each one
 * continuous or categorical and picking out the target and inputs by identifier. Parse failures
 * are reported as UnparseableParametersException.
 */
package com.ibm.bi.predict.fastpattern.util;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmType;
import com.ibm.bi.predict.fastpattern.exceptions.UnparseableParametersException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ParamsUtil {
    
    private ParamsUtil() {}
    
    /**
     * Fixed values are written alongside the arguments: requestId is always "request" and
     * numResults is always 10. The targets array and analysis scope are put as given.
     */
    public static JSONObject createParams(String moduleId, String tempModuleId, String tempModule, String[] targets, JSONObject analysisScope, int maxFields, 
            boolean joinableFields, boolean alternateFields, boolean shapedModule) throws JSONException {
        JSONObject params = new JSONObject();
        
        params.put("moduleId", moduleId);
        params.put("tempModuleId", tempModuleId);
        params.put("tempModule", tempModule);
        params.put("targets", targets);
        params.put("maxRelevantFields", maxFields);
        params.put("requestId", "request");
        params.put("getAllJoinableFields", joinableFields);
        params.put("getAlternateFields", alternateFields);
        params.put("shapedModule", shapedModule);
        params.put("analysisScope", analysisScope);
        params.put("numResults", 10);
        
        return params;
    }

    /**
     * Walks every field in metadata order. A field whose id equals targetName becomes the target,
     * and if several match, the last one wins. Other fields go to inputs when inputNames is null
     * or contains their id. If no field matches targetName, the result has no target key. Locale
     * is always "en".
     */
    public static JSONObject buildParameterObject(DataAccessProvider dataProvider, String targetName, List<String> inputNames, AlgorithmType... algorithms) throws JSONException {
        JSONObject params = new JSONObject();
        
        params.put("version", "1.0.1");
        
        JSONArray inputs = new JSONArray();
        
        for(int i=0; i < dataProvider.getMetaData().fieldCount(); i++) {
            JSONObject field = new JSONObject();
            
            String fieldId = dataProvider.getMetaData().getFieldIdentifier(i);
            FieldType type = dataProvider.getMetaData().getFieldType(i);
            String typeStr = (type == FieldType.NUMERICAL) ? "continuous" : "categorical";
            
            field.put("id", fieldId);
            field.put("type", typeStr);
            
            if (fieldId.equals(targetName)){
                params.put("target", field);
            } else if(inputNames == null) {
                inputs.add(field);
            } else {
                if(inputNames.contains(fieldId)) {
                    inputs.add(field);
                }
            }
        }
        
        params.put("inputs", inputs);
        params.put("locale", "en");
        
        // The algorithm names are joined with commas, wrapped in brackets and parsed as JSON text;
        // with no algorithms this gives "[]" and so an empty methods array.
        List<String> algList = Arrays.stream(algorithms).map(algorithm -> algorithm.toString()).collect(Collectors.toList());
        String methods = String.join(",", algList);
        params.put("methods", new JSONArray("[" + methods + "]"));
        
        return params;
    }

    /**
     * Any parse error, and also a ClassCastException when the text is valid JSON but not an
     * object, is caught and wrapped in UnparseableParametersException.
     */
    public static JSONObject parseJson(String json) {
        try {
            return (JSONObject) JSON.parse(json, false);
        } catch(Exception e) {
            throw new UnparseableParametersException("Could not parse parameters due to malformed json", e);
        }
    }

}
