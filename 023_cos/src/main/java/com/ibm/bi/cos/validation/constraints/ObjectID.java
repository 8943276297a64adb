package com.ibm.bi.cos.validation.constraints;

import com.ibm.bi.cos.validation.ObjectIDValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated connection or location id must be a store id (i and 32 hex digits) or the name of a .json file in
 * the temp directory; checked by {@link ObjectIDValidator}.
 */
@Documented
@Constraint(validatedBy = ObjectIDValidator.class)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectID {

	String message() default "{com.ibm.bi.cos.validation.constraints.ObjectID.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
