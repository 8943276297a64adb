/*
 * Builds a RelationshipsContext from the raw request JSON, copying each request field into the
 * context under its namespaced key. Every field except groupings is required, and a missing
 * groupings array is stored as an empty one. The two local helpers rethrow presence or type errors
 * as BadParametersException with the field name, keeping the original JSONException as the cause.
 */
package com.ibm.bi.predict.explore.service;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.utils.JsonUtils;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class RelationshipsContextFactory implements PredictContextFactory {

    @Override
    public Context make(JSONObject parameters) throws JSONException {
        RelationshipsContext context = new RelationshipsContext();
        context.setValue(RelationshipsContext.VERSION, JsonUtils.getRequiredString(parameters, "version"));
        context.setValue(RelationshipsContext.LOCALE, JsonUtils.getRequiredString(parameters, "locale"));
        context.setValue(RelationshipsContext.TARGET, getRequiredJSONObject(parameters,"target"));
        context.setValue(RelationshipsContext.CANDIDATES, JsonUtils.getRequiredJSONArray(parameters,"candidates"));
        context.setValue(RelationshipsContext.SAMPLED_DATA, getRequiredBoolean(parameters, "sampledData"));
        context.setValue(RelationshipsContext.DATASET_ID, JsonUtils.getRequiredString(parameters, "datasetId"));
        context.setValue(RelationshipsContext.GROUPINGS, JsonUtils.getOptionalJSONArray(parameters,"groupings", new JSONArray()));
        return context;
    }

    /**
     * getBoolean throws JSONException both when the key is absent and when the value is not a
     * boolean, and both cases become a single bad-parameter error.
     */
    private boolean getRequiredBoolean(JSONObject obj, String key) {
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            throw new BadParametersException("Required field '" + key + "' missing or not boolean", e);
        }
    }

    /**
     * Same conversion as above, for a value that must be a JSON object.
     */
    private JSONObject getRequiredJSONObject(JSONObject obj, String key) {
        try {
            return obj.getJSONObject(key);
        } catch (JSONException e) {
            throw new BadParametersException("Required field '" + key + "' missing or not a JSON object", e);
        }
    }
}
