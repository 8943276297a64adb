package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.NSIDValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A namespace id: no colon.
 */
@Documented
@Constraint(validatedBy = NSID.Validator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NSID {
	String message() default "{com.ibm.bi.api.validation.NamespaceID.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/** NSIDValidator for this constraint: Hibernate Validator wants a validator typed with the very annotation. */
	class Validator extends NSIDValidator<NSID> {
	}
}
