/*
 * Declares the @User constraint, validated by UserValidator. Runtime retention lets Bean
 * Validation find it on methods, fields, parameters or annotations.
 */
package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.UserValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A user object with identity and defaultName.
 */
@Documented
@Constraint(validatedBy = UserValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface User {
	// Bean Validation replaces this braced key with its bundle text.
	String message() default "{com.ibm.bi.api.validation.User.message}";

	// No groups means the Default group.
	Class<?>[] groups() default {};

	// Bean Validation requires this member; empty by default.
	Class<? extends Payload>[] payload() default {};
}
