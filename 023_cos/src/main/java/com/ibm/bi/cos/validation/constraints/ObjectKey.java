package com.ibm.bi.cos.validation.constraints;

import com.ibm.bi.cos.validation.ObjectKeyValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated object key (or file name) may have at most 1024 bytes in UTF-8; checked by
 * {@link ObjectKeyValidator}.
 */
@Documented
@Constraint(validatedBy = ObjectKeyValidator.class)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectKey {

	String message() default "{com.ibm.bi.cos.validation.constraints.ObjectKey.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
