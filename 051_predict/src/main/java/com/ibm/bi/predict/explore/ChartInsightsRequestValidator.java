package com.ibm.bi.predict.explore;

import static com.ibm.bi.predict.utils.ParamsUtils.params;

import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.utils.ParamsUtils;
import com.ibm.bi.predict.utils.ValidatorUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.json.JSONObject;

/**
 * Validation utility for JSON requests for chart insights.
 */
public class ChartInsightsRequestValidator {
    private static final String DATA = "data";
    private static final String DATASET = "dataset";
    private static final String PARAMS = "params";
    private static final String DATA_ITEMS = "dataItems";
    private static final String VERSION = "version";
    private static final String EDGES = "edges";
    private static final String RESULTS = "results";

    private ChartInsightsRequestValidator() {
    }

    /**
     * Checks if provided JSON corresponds to a tree, data, or dataset request and contains all required fields.
     *
     * @param inputJson Request to validate
     *
     * @return True if request matches tree, data, or dataset and there are no required properties missing.
     */
    public static boolean isValid(JSONObject inputJson) {
        // Checked first because missingParams returns an empty list for requests of no known type.
        if (!knownRequest(inputJson)) {
            return false;
        }
        return missingParams(inputJson).isEmpty();
    }

    /**
     * Returns a list of the required properties which are missing from the inputJson object.
     * <p>
     * <p>
     * Returns all required properties and nested properties that are missing from the inputJson object.
     *
     * @param inputJson object to validate.
     * @return A list of required properties and nested properties missing from the inputJson object.
     */
    public static List<String> missingParams(JSONObject inputJson) {
        // A request with "results" is handled as a tree request even if it also has "data" or
        // "dataset", so this check must stay first.
        if (isTreeRequest(inputJson)){
            return verifyTreeParams(inputJson);
        } 
        final boolean isDataRequest = isDataRequest(inputJson);
        // Version 2 data needs "edges" in place of "dataItems". Data that fails the V2 test,
        // including a version other than "2", is checked against the "dataItems" rules.
        if (isDataRequest && isV2Data(inputJson)) {
            return verifyV2DataParams(inputJson);
        } else  if (isDataRequest) {
            return verifyDataParams(inputJson);
        } else if (isDatasetRequest(inputJson)) {
            return verifyDatasetParams(inputJson);
        } else {
            // An unknown request type also gives an empty list, so an empty result alone does not
            // mean the request is valid.
            return Collections.emptyList();
        }
    }


    private static boolean knownRequest(JSONObject inputJson) {
        return isTreeRequest(inputJson) || isDataRequest(inputJson) || isDatasetRequest(inputJson);
    }

    private static boolean isTreeRequest(JSONObject inputJSON) {
        return inputJSON.containsKey(RESULTS);
    }

    private static List<String> verifyTreeParams(JSONObject inputJson) {
        List<Object[]> requiredParams = ParamsUtils.paramsList(
            params(VERSION));
        return ValidatorUtils.verifyParams(inputJson, requiredParams);

    }

    private static boolean isDataRequest(JSONObject inputJSON) {
        return inputJSON.containsKey(DATA);
    }

    private static boolean isV2Data(JSONObject inputJson) {
        if (!inputJson.containsKey(DATA)) {
            return false;
        }
        JSONObject data = JsonHelpers.getObject(inputJson, DATA);
        // Only a "version" that optString yields as exactly "2", together with an "edges" key,
        // marks the data as V2.
        return data.containsKey(EDGES) && JsonHelpers.optString(data, VERSION)
                    .filter(value -> "2".equals(value))
                    .isPresent();
    }

    private static List<String> verifyDataParams(JSONObject inputJson) {
        // Each params entry is a path of nested keys; params(DATA, DATA) requires data.data.
        List<Object[]> requiredParams = ParamsUtils.paramsList(
            params(DATA, VERSION),
            params(DATA, DATA_ITEMS), params(DATA, DATA),
            params(PARAMS));
        return ValidatorUtils.verifyParams(inputJson, requiredParams);
    }

    private static List<String> verifyV2DataParams(JSONObject inputJson) {
        List<Object[]> requiredParams = ParamsUtils.paramsList(
            params(DATA, VERSION),
            params(DATA, EDGES), params(DATA, DATA),
            params(PARAMS));
        return ValidatorUtils.verifyParams(inputJson, requiredParams);
    }

    private static boolean isDatasetRequest(JSONObject inputJSON) {
        return inputJSON.containsKey(DATASET);
    }

    /**
     * Only the first dataset entry, index 0, is checked for "dataItems" and "data".
     */
    private static List<String> verifyDatasetParams(JSONObject inputJson) {
        List<Object[]> requiredParams = ParamsUtils.paramsList(
            params(DATASET), params(PARAMS),
            params(DATASET, 0, DATA_ITEMS), params(DATASET, 0, DATA));
        return ValidatorUtils.verifyParams(inputJson, requiredParams);
    }

}
