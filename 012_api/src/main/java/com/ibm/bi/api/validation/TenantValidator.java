/*
 * Accepts a tenant JSON object only when it is non-null and contains both defaultName and tenantID
 * keys; the values are not checked, and a failure uses the default message.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.validation.constraints.Tenant;
import com.ibm.bi.json.JsonObject;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for JSON used to represent a tenant.  
 */
public class TenantValidator implements ConstraintValidator<Tenant, JsonObject> {

	@Override
	public void initialize(Tenant constraintAnnotation) {
		// empty
	}

	@Override
	public boolean isValid(JsonObject tenant, ConstraintValidatorContext context) {
		return (tenant != null && tenant.containsKey("defaultName") && tenant.containsKey("tenantID"));
	}

}
