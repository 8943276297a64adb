/*
 * Describes one suggested annotation: its data items with matching roles, the annotation type, an
 * optional algorithm, metadata positions of the target and explanatory fields, required statistics
 * and model options. fromJson builds an instance from a JSON suggestion, turning field identifiers
 * into positions in the data's metadata. Instances serve as map keys for results and issues.
 * equals compares all eight fields while hashCode skips modelOptions, which still gives equal
 * objects equal hashes.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.utils.JsonUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SuggestedAnnotation {

    private static final Logger log = PredictLoggerFactory.getLogger(SuggestedAnnotation.class);

    public final List<String> dataItems;
    public final List<String> roles;
    public final String type;
    public final String algorithm;
    /**
     * Position of the target field in the metadata, not in dataItems. fromJson sets it to -1 when
     * the identifier is not found there.
     */
    public final int indexOfTarget;
    public final List<Integer> indexesOfExplanatoryFields;
    public final List<String> reqStats;
    public final Map<String, Object> modelOptions;

    /**
     * Convenience form with no algorithm and empty model options.
     */
    public SuggestedAnnotation(List<String> dataItems, List<String> roles, String type, int indexOfTarget, List<Integer> indexOfExplanatoryField, List<String> reqStats) {
        this(dataItems, roles, type, null, indexOfTarget, indexOfExplanatoryField, reqStats, Collections.emptyMap());
    }

    public SuggestedAnnotation(List<String> dataItems, List<String> roles, String type, String algorithm, int indexOfTarget, List<Integer> indexesOfExplanatoryFields, List<String> reqStats, Map<String, Object> modelOptions) {
        this.dataItems = dataItems;
        this.roles = roles;
        this.type = type;
        this.algorithm = algorithm;
        this.indexOfTarget = indexOfTarget;
        this.indexesOfExplanatoryFields = indexesOfExplanatoryFields;
        this.reqStats = reqStats;
        // A null map is replaced with an empty one so readers never need a null check.
        this.modelOptions = modelOptions != null ? modelOptions : Collections.emptyMap();
    }

    public static SuggestedAnnotation fromJson(JSONObject o, MetaData metadata) throws JSONException {
        List<String> roles = list("roles", o);
        List<String> dataItems = list("dataItems", o);
        List<String> reqStats = list("reqStats", o);
        // Collects the positions within roles marked explanatory. For example, roles [explanatory,
        // response, explanatory] over dataItems [a, b, c] gives [0, 2], and the next line maps a
        // and c to their metadata field positions.
        List<Integer> allExplIndexes = IntStream.range(0, roles.size()).boxed().filter(i -> "explanatory".equals(roles.get(i))).collect(Collectors.toList());
        List<Integer> indexesOfExplanatoryFields = allExplIndexes.stream().mapToInt(explIndex -> getFieldIndex(dataItems, dataItems.get(explIndex), metadata)).boxed().collect(Collectors.toList());
        // Only the first "response" role is used. If none exists, indexOf returns -1 and
        // dataItems.get(-1) throws IndexOutOfBoundsException.
        int responseIndex = roles.indexOf("response");
        int indexOfResponseField = getFieldIndex(dataItems, dataItems.get(responseIndex), metadata);
        List<String> parts = list("parts", o);
        String algorithm = null;
        // Only the first entry of parts becomes the algorithm; an empty parts array leaves it
        // null.
        if(!parts.isEmpty()) {
            // assuming only one value in parts
            algorithm = parts.get(0);
        }
        Map<String, Object> modelOptions = JsonUtils.jsonObjectToMap(JsonUtils.getOptionalJSONObject(o, "modelOptions"));
        return new SuggestedAnnotation(dataItems, roles, o.getString("type"), algorithm, indexOfResponseField, indexesOfExplanatoryFields, reqStats, modelOptions);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(dataItems)
                .append(roles)
                .append(type)
                .append(algorithm)
                .append(indexOfTarget)
                .append(indexesOfExplanatoryFields)
                .append(reqStats)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof fails on null.
        if(!(obj instanceof SuggestedAnnotation)) {
            return false;
        }
        SuggestedAnnotation other = (SuggestedAnnotation) obj;
        return new EqualsBuilder()
                .append(dataItems, other.dataItems)
                .append(roles, other.roles)
                .append(type, other.type)
                .append(algorithm, other.algorithm)
                .append(indexOfTarget, other.indexOfTarget)
                .append(indexesOfExplanatoryFields, other.indexesOfExplanatoryFields)
                .append(reqStats, other.reqStats)
                .append(modelOptions, other.modelOptions)
                .isEquals();
    }

    @Override
    public String toString() {
        // modelOptions is left out of the text.
        return String.format("[ dataItems: [%s], roles: [%s], type: %s, algorithm: %s, indexOfTarget: %d, indexesOfExplanatoryFields: [%s], reqStats: [%s] ]",
                String.join(", ", dataItems), String.join(", ", roles), type, algorithm, indexOfTarget,
                indexesOfExplanatoryFields.stream().map(Object::toString).collect(Collectors.joining(", ")), String.join(", ", reqStats));
    }

    /**
     * Every array element is read as a string. Any JSONException while reading the key becomes an
     * IllegalArgumentException, which aborts the whole fromJson call.
     */
    private static List<String> list(String key, JSONObject o) {
        try {
            JSONArray l = o.getJSONArray(key);
            List<String> result = new ArrayList<>();
            for(int i = 0; i < l.size(); i++) {
                result.add(l.getString(i));
            }
            return result;
        } catch (JSONException e) {
            log.warn("Error while trying to get parameters as list - reason=%s", e.getMessage(), e);
            throw new IllegalArgumentException("Found invalid params while converting to list");
        }
    }

    /**
     * Linear scan over all metadata fields, matching on the field identifier. Returns the first
     * match, or -1 if none; dataItems plays no part in the search.
     */
    private static int getFieldIndex(List<String> dataItems, String fieldId, MetaData meta) {
        return IntStream.range(0, meta.fieldCount()).filter(i -> fieldId.equals(meta.getFieldIdentifier(i))).findFirst().orElse(-1);
    }

}
