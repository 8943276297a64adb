package com.ibm.bi.predict.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Validates a JSON request body with the {@link JsonValidator} named by clazz, through
 * {@link ResourceValidator}.
 */
@Documented
@Constraint(validatedBy = ResourceValidator.class)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidateJson {

	String message() default "Invalid JSON request";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * The class that performs the validation.
	 */
	Class<? extends JsonValidator> clazz();
}
