package com.ibm.bi.predict.frf.resource;

import com.ibm.bi.predict.utils.ParamsUtils;
import com.ibm.bi.predict.utils.ValidatorUtils;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONObject;

/**
 * Custom <code>ConstraintValidator</code> for {@link JSONObject} to perform the request validation.
 * <ul>
 *     <li> When {@link #isValid} is called, the json request object is checked for the
 *          moduleId and tempModule parameters.
 * </ul>
 */
public class FRFResourceValidator implements JsonValidator {

    @Override
    public boolean isValid(JSONObject inputJson, ConstraintValidatorContext context) {
        // Each missing name becomes its own violation, so the client sees all of them at once
        // rather than only the first.
        List<String> missingParams = verifyParams(inputJson);
        addValidationFailReason(missingParams, context);
        return missingParams.isEmpty();
    }

    private void addValidationFailReason(List<String> missingParams, ConstraintValidatorContext context) {
        // Without a context the result is still returned; only the violation messages are skipped.
        if (context != null) {
            // The parameter name itself is used as the message template.
            missingParams.forEach(param -> context.buildConstraintViolationWithTemplate(param).addConstraintViolation());
        }
    }

    //Check required parameters for the request.
    private List<String> verifyParams(JSONObject inputJson) {
        List<Object[]> requiredParams = ParamsUtils.paramsList(
                ParamsUtils.params("moduleId"), ParamsUtils.params("tempModule")
        );
        return ValidatorUtils.verifyParams(inputJson, requiredParams);
    }

}
