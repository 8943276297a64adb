/*
 * Declares the @DataSet constraint, checked by DataSetValidator. It is allowed on methods, fields,
 * parameters and other annotations, and kept at runtime so Bean Validation can find it.
 */
package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.DataSetValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A data set object with name and description.
 */
@Documented
@Constraint(validatedBy = DataSetValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSet {
	// A key in braces, which Bean Validation looks up in its message bundle when the check fails.
	String message() default "{com.ibm.bi.api.validation.DataSet.message}";

	// Empty, so the constraint belongs to the Default group.
	Class<?>[] groups() default {};

	// No payload is attached by default.
	Class<? extends Payload>[] payload() default {};
}
