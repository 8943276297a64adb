/*
 * Declares the @Tenant constraint, checked by TenantValidator. It applies to methods, fields,
 * parameters and annotation types, and is kept at runtime for Bean Validation.
 */
package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.TenantValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A tenant object with defaultName and tenantID.
 */
@Documented
@Constraint(validatedBy = TenantValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Tenant {
	// The braced key is resolved through the message bundle when validation fails.
	String message() default "{com.ibm.bi.api.validation.Tenant.message}";

	// With no groups the check runs in the Default group.
	Class<?>[] groups() default {};

	// Required by Bean Validation; no payload unless given.
	Class<? extends Payload>[] payload() default {};
}
