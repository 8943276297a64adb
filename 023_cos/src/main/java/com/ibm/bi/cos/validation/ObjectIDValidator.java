/*
 * Bean Validation check that an object id is either the letter i followed by exactly 32 hex
 * digits, or any non-blank string ending in .json.
 */
package com.ibm.bi.cos.validation;

import com.ibm.bi.cos.validation.constraints.ObjectID;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectIDValidator implements ConstraintValidator<ObjectID, String> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectIDValidator.class);
	private Pattern iPattern = Pattern.compile("^i[a-fA-F0-9]{32}$");

	@Override
	public void initialize(ObjectID constraintAnnotation) {
	}

	@Override
	public boolean isValid(String id, ConstraintValidatorContext context) {
		// Null, empty and whitespace-only ids fail before the pattern is tried.
		if ( StringUtils.isBlank(id) ){
			LOGGER.error("Empty object id: {}", id);
			return false;
		}
		if ( iPattern.matcher(id).matches() )
			return true;	
		else if ( StringUtils.endsWith(id, ".json") ){
			return true;
		} else {
			LOGGER.error("Invalid object id: {}", id);
			return false;
		}
	}
}
