/*
 * Converts parameters that name fields by index into parameters that describe each field by
 * identifier and type, looking both up in the supplied metadata. Version, target index and
 * dataItems are required; locale, methods and sampledData are copied only when present. JSON
 * errors are rethrown as PredictException, so callers only need to handle that one type.
 */
package com.ibm.bi.predict.fastpattern.util;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.PredictException;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ParamsConverter {

    private static final String VERSION = "version";
    private static final String LOCALE = "locale";
    private static final String TARGET = "target";
    private static final String INPUTS = "inputs";
    private static final String DATA_ITEMS = "dataItems";
    private static final String METHODS = "methods";
    private static final String SAMPLED_DATA = "sampledData";
    private static final String ID = "id";
    private static final String TYPE = "type";

    private ParamsConverter() {
    }

    /**
     * If a required key is missing or has the wrong type, the JSON getter throws, and the error
     * comes back as PredictException. The returned object renames dataItems to inputs and replaces
     * the target index with a field object.
     */
    public static JSONObject shimFPDParams(MetaData metadata, JSONObject fpdParams) {
        try {
            JSONObject params = new JSONObject();
    
            params.put(VERSION, fpdParams.getString(VERSION));
    
            params.put(TARGET,
                    fieldFromIndex(metadata, fpdParams.getInt(TARGET)));
    
            params.put(INPUTS,
                    dataItemsToInputs(metadata, fpdParams.getJSONArray(DATA_ITEMS)));
    
            if (fpdParams.containsKey(LOCALE)) {
                params.put(LOCALE, fpdParams.getString(LOCALE));
            }
    
            if (fpdParams.containsKey(METHODS)) {
                params.put(METHODS, fpdParams.getJSONArray(METHODS));
            }

            if (fpdParams.containsKey(SAMPLED_DATA)) {
                params.put(SAMPLED_DATA, fpdParams.getBoolean(SAMPLED_DATA));
            }
    
            return params;
        } catch(JSONException e) {
            throw new PredictException("Error while creating FPD params. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Every entry must be an Integer, and any other value, such as a string index, stops the whole
     * conversion. Inputs keep the order of the indexes given, and duplicate indexes give duplicate
     * inputs.
     */
    private static JSONArray dataItemsToInputs(MetaData metadata, JSONArray dataItems) {
        JSONArray inputs = new JSONArray();
        for(Object o: dataItems) {
            if(!(o instanceof Integer)) {
                throw new PredictException("Expected data items to contain list of indexes");
            }
            int dataItemIndex = (Integer)o;
    
            inputs.add(fieldFromIndex(metadata, dataItemIndex));
        }
        return inputs;
    }

    private static JSONObject fieldFromIndex(MetaData metadata, int fieldIndex) {
        try {
            FieldType type = metadata.getFieldType(fieldIndex);

            // Only NUMERICAL maps to continuous; every other field type is reported as
            // categorical.
            String typeStr = (type == FieldType.NUMERICAL) ? "continuous" : "categorical";

            JSONObject field = new JSONObject();
            field.put(ID, metadata.getFieldIdentifier(fieldIndex));
            field.put(TYPE, typeStr);

            return field;
        } catch(JSONException e) {
            throw new PredictException("Error while creating field object. Reason: " + e.getMessage(), e);
        }
    }
}
