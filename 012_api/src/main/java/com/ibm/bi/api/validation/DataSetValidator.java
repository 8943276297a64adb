/*
 * Accepts a dataset JSON object only when it is non-null and has both a name and a description
 * key; the validator keeps no state and reads nothing from the annotation.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.validation.constraints.DataSet;
import com.ibm.bi.json.JsonObject;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for DataSet object.
 */
public class DataSetValidator implements ConstraintValidator<DataSet, JsonObject> {

	@Override
	public void initialize(DataSet constraintAnnotation) {
		// empty
	}

	@Override
	public boolean isValid(JsonObject dataset, ConstraintValidatorContext context) {
		return (dataset != null && dataset.containsKey("name") && dataset.containsKey("description"));
	}

}
