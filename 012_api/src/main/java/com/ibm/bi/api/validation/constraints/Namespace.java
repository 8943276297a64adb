/*
 * Declares the @Namespace constraint, handled by NamespaceValidator. It is retained at runtime so
 * the validator can read it on methods, fields, parameters or composed annotations.
 */
package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.NamespaceValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A namespace object, checked against NamespaceSchema.json.
 */
@Documented
@Constraint(validatedBy = NamespaceValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Namespace {
	// The braced key is interpolated from the message bundle on a violation.
	String message() default "{com.ibm.bi.api.validation.Namespace.message}";

	// Empty groups put the check in the Default group.
	Class<?>[] groups() default {};

	// Bean Validation requires this member; no payload by default.
	Class<? extends Payload>[] payload() default {};
}
