package com.ibm.bi.api.validation.constraints;

import com.ibm.bi.api.validation.IDValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A configuration key: dot-separated words, e.g. Glass.welcome.
 */
@Documented
@Constraint(validatedBy = ConfigKey.Validator.class)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigKey {
	String message() default "{com.ibm.bi.api.validation.Id.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/** Pattern accepted besides the x and i id forms. */
	String regexp() default "^[\\w\\-]+(\\.[\\w\\-]+)*$";

	/** IDValidator for this constraint: Hibernate Validator wants a validator typed with the very annotation. */
	class Validator extends IDValidator<ConfigKey> {
	}
}
