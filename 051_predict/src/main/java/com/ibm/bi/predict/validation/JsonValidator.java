package com.ibm.bi.predict.validation;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONObject;

/**
 * This class is the interface for Json validation classes.
 * 
 * 
 */
public interface JsonValidator {
	
    /**
     * Returns true, so an implementation that doesn't override this accepts every input.
     */
    default public boolean isValid(JSONObject inputJson, ConstraintValidatorContext context) {
    	return true;
    }
}
