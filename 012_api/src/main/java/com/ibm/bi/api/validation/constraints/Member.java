/*
 * Declares the @Member constraint, which Bean Validation checks with MemberValidator. It is
 * retained at runtime and can go on methods, fields, parameters or annotations.
 */
package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.MemberValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A role member object with id and type.
 */
@Documented
@Constraint(validatedBy = MemberValidator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Member {
	// Bean Validation resolves this braced key from its message bundle.
	String message() default "{com.ibm.bi.api.validation.Member.message}";

	// No groups, so it is checked in the Default group.
	Class<?>[] groups() default {};

	// Required by Bean Validation; empty unless a user sets one.
	Class<? extends Payload>[] payload() default {};
}
