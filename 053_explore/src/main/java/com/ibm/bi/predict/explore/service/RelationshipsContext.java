/*
 * Gives typed read access to relationships request parameters stored under the namespaced keys
 * declared here, which the context factory uses when it writes them. Required values are read
 * through Optional lookups, and an absent value becomes a BadParametersException naming the key.
 * Groupings instead fall back to an empty array.
 */
package com.ibm.bi.predict.explore.service;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.thirdparty.FieldIdAndType;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class RelationshipsContext extends Context {
    public static final String VERSION = "relationships.version";
    public static final String LOCALE = "relationships.locale";
    public static final String TARGET = "relationships.target";
    public static final String CANDIDATES = "relationships.candidates";
    public static final String SAMPLED_DATA = "relationships.sampledData";
    public static final String DATASET_ID = "relationships.datasetId";
    public static final String GROUPINGS = "relationships.groupings";

    public FieldIdAndType getTarget() {
        return getJsonObjectOpt(TARGET)
            .map(FieldIdAndType::fromJson)
            .orElseThrow(missingParameter(TARGET));
    }

    public List<FieldIdAndType> getCandidates() {
        // Each candidate element is cast to JSONObject before parsing, so a non-object element
        // fails with ClassCastException rather than BadParametersException.
        return getJsonArrayOpt(CANDIDATES)
            .map(arr -> typedStream(arr, JSONObject.class)
                .map(FieldIdAndType::fromJson)
                .collect(Collectors.toList()))
            .orElseThrow(missingParameter(CANDIDATES));
    }

    public String getDataSetId() {
        return getStringOpt(DATASET_ID).orElseThrow(missingParameter(DATASET_ID));
    }

    public JSONArray getGroupings() {
        return getJsonArray(GROUPINGS, new JSONArray());
    }

    /**
     * Returns a supplier so that the exception is only built when the Optional is empty.
     */
    private Supplier<BadParametersException> missingParameter(String parameterName) {
        return () -> new BadParametersException("Missing required parameter: " + parameterName);
    }

    /**
     * The cast is applied lazily to each element as the stream is consumed.
     */
    private <T> Stream<T> typedStream(Collection<?> values, Class<T> clazz) {
        return values.stream().map(clazz::cast);
    }
}
