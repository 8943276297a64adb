/*
 * Bean Validation check that limits an object key to 1024 bytes once it is encoded as UTF-8.
 */
package com.ibm.bi.cos.validation;

import com.ibm.bi.cos.validation.constraints.ObjectKey;

import java.nio.charset.StandardCharsets;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectKeyValidator implements ConstraintValidator<ObjectKey, String> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectKeyValidator.class);
	private final int maxLength = 1024;

	@Override
	public void initialize(ObjectKey constraintAnnotation) {}

	@Override
	public boolean isValid(String value, ConstraintValidatorContext context) {
		// Blank or null keys pass here. Length is counted in bytes, so 600 two-byte characters
		// (1200 bytes) fail even though the string is only 600 characters long.
		if ( StringUtils.isNotBlank(value) && value.getBytes(StandardCharsets.UTF_8).length > maxLength ){
			LOGGER.error("Key name exceeds maxlength: {}, value was: {}", maxLength, value);
			return false;
		} else {
			return true;
		}
	}
}
