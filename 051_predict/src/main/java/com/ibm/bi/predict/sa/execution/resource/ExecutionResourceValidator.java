package com.ibm.bi.predict.sa.execution.resource;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Checks that an execution request carries its required fields and reports each missing one as a
 * separate constraint violation.
 */
public class ExecutionResourceValidator implements JsonValidator {

    private final Logger logger = PredictLoggerFactory.getLogger(ExecutionResourceValidator.class);

    @Override
    public boolean isValid(JSONObject inputJson, ConstraintValidatorContext constraintValidatorContext) {
        // A null body fails without any violation message.
        if (inputJson == null) return false;

        final List<String> missingParams = verifyRequiredParams(inputJson);

        // add reason for validation failure
        if (!missingParams.isEmpty()) {
            // Reasons are added only on failure, so a valid request leaves the context untouched.
            addValidationFailReason(missingParams, constraintValidatorContext);
        }

        return missingParams.isEmpty();
    }

    /**
     * Verifies that required parameters are existent in request
     *
     * @param inputJson request
     * @return list of missing parameters
     */
    private List<String> verifyRequiredParams(JSONObject inputJson) {
        final List<String[]> requiredParams;
        // A top-level "data" key selects the shorter rule set. Without it, the request must use
        // the "dataset" form.
        if (inputJson.containsKey("data")) {
            requiredParams = getRequiredParamsForTopLevelData();
        } else {
            requiredParams = getRequiredParamsForTopLevelDataSet();
        }

        // Each missing path is reported dotted, e.g. ["dataset","datasetId"] becomes
        // "dataset.datasetId". A missing parent is listed along with its children, so without
        // "dataset" four paths are reported.
        final List<String> missingParams = requiredParams.stream()
                .filter(p -> !exists(inputJson, p))
                .map(p -> String.join(".", p))
                .collect(Collectors.toList());
        return missingParams;
    }

    /**
     * Adds validation failure reasons
     *
     * @param missingParams            missing parameters from request
     * @param constraintValidatorContext context object
     */
    private void addValidationFailReason(List<String> missingParams, ConstraintValidatorContext constraintValidatorContext) {
        // Without a context the request still fails, only without messages.
        if (constraintValidatorContext == null) return;

        missingParams.forEach(p -> {
            // Each path becomes the message template of its own violation.
            constraintValidatorContext
                    .buildConstraintViolationWithTemplate(p)
                    .addConstraintViolation();
        });
    }

    /**
     * Paths here are at most two keys deep, so exists walks only one level below the top object.
     */
    private List<String[]> getRequiredParamsForTopLevelDataSet() {
        return paramsList(
                params("dataset"),
                params("params"),
                params("dataset", "data"),
                params("dataset", "dataItems"),
                params("dataset", "datasetId"),
                params("params", "annotations"));
    }

    private List<String[]> getRequiredParamsForTopLevelData() {
        return paramsList(
                params("data"),
                params("params"),
                params("data", "dataItems"),
                params("params", "annotations"));
    }

    /**
     * Builds an array of parameters. Method is supplied to make list declaration a bit more compact
     *
     * @param keys list of keys to represent a nested parameter
     * @return an array of all keys supplied
     */
    private String[] params(String... keys) {
        return keys;
    }

    /**
     * Builds a list of key arrays. Method is supplied to make list declaration a bit more compact
     *
     * @param params params to place into list
     * @return a list containing all required key arrays
     */
    private List<String[]> paramsList(String[]... params) {
        return Arrays.asList(params);
    }

    /**
     * Checks if a nested field, given as a path of keys, exists in a JSON object. If a key on the path holds an
     * array, returns true if any element of the array contains the next key
     *
     * @param inputJson input JSON
     * @param keys      path of keys to the field to check
     * @return true if the field exists, false otherwise
     */
    private boolean exists(JSONObject inputJson, String... keys) {
        if (inputJson == null) return false;

        // A single key is looked up directly on the object.
        if (keys.length == 1) return inputJson.containsKey(keys[0]);

        JSONObject head = inputJson;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!inputJson.containsKey(keys[i])) return false;
            try {
                final Object value = inputJson.get(keys[i]);
                if (value instanceof JSONObject) {
                    head = (JSONObject) value;
                } else if (value instanceof JSONArray) {
                    final JSONArray array = (JSONArray) value;
                    // When the path goes through an array, it is satisfied if any element holds
                    // the next key. An empty array fails.
                    return existsArray(array, keys[1]);
                } else {
                    return false;
                }
            } catch (JSONException e) {
                // A JSONException is logged and not passed to the caller.
                logger.warn("JSON exception while checking for existence - message={}", e.getMessage(), e);
                return false;
            }
        }
        return head.containsKey(keys[keys.length - 1]);
    }

    private boolean existsArray(JSONArray array, String key) throws JSONException {
        for (int j = 0; j < array.size(); j++) {
            if (exists(array.getJSONObject(j), key)) return true;
        }
        return false;
    }
}
