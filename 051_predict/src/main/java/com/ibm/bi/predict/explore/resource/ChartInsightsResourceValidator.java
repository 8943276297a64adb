/*
 * Adapts the chart insights request checks to the JsonValidator contract used by @ValidateJson. A
 * failed check becomes constraint violations on the context: one generic message when the JSON
 * matches no known request shape, or otherwise one violation for each missing property.
 */
package com.ibm.bi.predict.explore.resource;

import com.ibm.bi.predict.explore.ChartInsightsRequestValidator;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONObject;

public class ChartInsightsResourceValidator implements JsonValidator {

    @Override
    public boolean isValid(JSONObject inputJson, ConstraintValidatorContext context) {
        if (!ChartInsightsRequestValidator.isValid(inputJson)) {
            List<String> missingParams = ChartInsightsRequestValidator.missingParams(inputJson);
            
            // An invalid request of a known shape always has at least one missing property, so an
            // empty list here means the JSON had no results, data or dataset key.
            if (context != null && missingParams.isEmpty()) {
                context.buildConstraintViolationWithTemplate("JSON did not match any of tree, " +
                        "dataset, or data inputs").addConstraintViolation();
            } else {
                addValidationFailReason(missingParams, context);
            }
            return false;
        }
        return true;
    }

    /**
     * A null context suppresses the messages only; isValid still returns false.
     */
    private void addValidationFailReason(List<String> missingParams, ConstraintValidatorContext context) {
        if (context != null) {
            missingParams.forEach((param) -> context.buildConstraintViolationWithTemplate(param)
                    .addConstraintViolation());
        }
    }

}
